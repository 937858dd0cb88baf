package com.talvonia.colors.wifi;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;
import com.talvonia.colors.callback.BoolConsumer;
import com.talvonia.colors.constant.DeviceCommand;
import com.talvonia.colors.wifi.WifiPresenter.DeviceListView;

/**
 * Pairs the view and presenter for the Wi-Fi device list screen; the view receives its presenter
 * through onResult from ResultListener.
 */
class WifiContract {
    interface WifiView extends ResultListener<WifiPresenter> {
        void onConnectResult(String deviceIp, boolean success);

        void onStopped();

        void showProgress();

        void hideProgress();

        void showConnectProgress();
    }


    interface WifiPresenter extends Action {
        void reset();

        void startLanScan();

        /**
         * When the device confirms the power change, the runnable runs; the fragment uses it to
         * refresh the adapter and the settings view.
         */
        void setPower(boolean powerOn, Runnable runnable);

        void connect(String deviceName, String ip);

        void sendCommand(DeviceCommand command, int param);

        void rename(String name, boolean directMode, BoolConsumer callback);

        void setPixelCount(int pixelCount);

        void setView(DeviceListView view);

        void startScanWifi();

        void pause();

        void release();
    }
}
