package com.talvonia.colors.lan.control;

import com.talvonia.colors.lan.callback.ScanListener;
import com.talvonia.colors.lan.scan.ScanThread;

/**
 * this class controlls a discovery thread (start and stop)
 */
public class ScanController {

    /**
     * Holds only the most recent scan; start stops the one before and replaces it.
     */
    private ScanThread thread;

    public ScanController() { }

    /**
     * Does nothing if no scan has been started yet.
     */
    public void stop() {
        if (thread != null) {
            thread.stopScan();
        }
    }

    public void start(final String ip, final ScanListener listener) {
        stop();
        thread = new ScanThread(ip, listener);
        thread.start();
    }
}
