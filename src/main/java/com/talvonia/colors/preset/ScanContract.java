package com.talvonia.colors.preset;

import com.talvonia.colors.base.Action;
import com.talvonia.colors.base.ResultListener;
import com.talvonia.colors.callback.BoolConsumer;

class ScanContract {
    interface ScanPresenter extends ResultListener<ScanView> {
    }

    interface ScanView extends Action {
        /**
         * Reports scan progress as the current index, the page count and the total.
         */
        void onScanProgress(int index, int pageCount, int total);

        /**
         * The callback is passed with each found device; the returned boolean goes back to the
         * scanner.
         */
        boolean onDeviceFound(String deviceId, int mod, int big, int small, BoolConsumer callback);
    }
}
