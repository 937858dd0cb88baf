package com.talvonia.colors.network;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;

/**
 * Contract between the network-setup screen and its presenter.
 */
public interface NetworkConfigContract {

    interface Presenter extends Action {

        void getFavoriteList();

        void refresh();

        void cancelConfig();
    }

    interface View2 extends ResultListener<Presenter> {

        void showSuccess();

        void showFailure();

        void showConfiguring();
    }
}
