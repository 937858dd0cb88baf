package com.talvonia.colors.lan.callback;

import java.util.Map;

/**
 * Callbacks for the progress and results of a LAN scan.
 */
public interface ScanListener {

    /**
     * Called once before any hosts are probed.
     */
    void onStart();

    /**
     * Each call reports one more probed host.
     */
    void onProgress(final int progress);

    /**
     * The map holds the keys "ip" and "name".
     */
    void onDeviceFound(Map<String, String> result);

    void onEnd();
}
