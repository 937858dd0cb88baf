/*
 * Pairs a presenter that runs one action with a view that receives that presenter through onResult
 * and then shows each outcome of the connection attempt.
 */
package com.talvonia.colors.setup.apconnect;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;

public interface ApConnectContract {
    interface ApConnectPresenter extends Action {
    }

    interface ApConnectView extends ResultListener<ApConnectPresenter> {
        void openNetworkConfig();

        void showProgress();

        void showWifiNotOpen();

        void showDeviceNotConnected();

        void showSelectNetworkTip();
    }
}
