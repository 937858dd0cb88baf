package com.talvonia.colors.preset;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;
import com.talvonia.colors.callback.BoolConsumer;

class ScanContract {
    interface ScanPresenter extends ResultListener<ScanView> {
    }

    interface ScanView extends Action {
        /**
         * Sends the preset number with speed and brightness to the device.
         */
        void sendPreset(int preset, int speed, int brightness);

        /**
         * Starts creating a pattern; false means the store is full. The callback receives the
         * device's result.
         */
        boolean addPattern(String name, int mode, int brightness, int speed, BoolConsumer callback);
    }
}
