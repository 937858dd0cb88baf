/*
 * Pairs the network setup presenter with its view: the presenter starts or cancels either setup
 * mode, and the view shows progress, success or failure.
 */
package com.talvonia.colors.network;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;

public interface NetworkConfigContract {

    interface Presenter extends Action {

        void startApConfig();

        void startSmartConfig();

        void cancelConfig();
    }

    interface ConfigView extends ResultListener<Presenter> {

        void showSuccess();

        void showFailure();

        void showConfiguring();
    }
}
