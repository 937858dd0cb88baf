/*
 * Lazily creates one holder for the system WifiManager and a snapshot of its connection info. The
 * snapshot is taken at construction and replaced only by refreshWifiInfo, so getSsid reports it
 * rather than the live network.
 */
package com.talvonia.colors.comm;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper {

    private static WifiHelper instance;

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;

    /**
     * Needs ThreadHelper.init to have run, since the Context comes from there.
     */
    private WifiHelper() {
        Context appContext = ThreadHelper.getContext();
        wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = null != wifiManager ? wifiManager.getConnectionInfo() : null;
    }

    public static WifiHelper getInstance() {
        if (instance == null) {
            synchronized (WifiHelper.class) {
                if (instance == null) instance = new WifiHelper();
            }
        }
        return instance;
    }

    public void refreshWifiInfo() {
        if (wifiManager != null) {
            this.wifiInfo = wifiManager.getConnectionInfo();
        }
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns the text "NULL", not null, when no connection info was obtained.
     */
    public String getSsid() {
        if (null == wifiInfo) {
            return "NULL";
        }
        return wifiInfo.getSSID();
    }
}
