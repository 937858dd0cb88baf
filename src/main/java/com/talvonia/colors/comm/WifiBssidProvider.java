/*
 * Reports the BSSID of the access point the device is joined to. WifiManager supplies the
 * connection info, and ConnectivityManager's Wi-Fi NetworkInfo confirms a live connection.
 * getBssid returns null when the info is missing or Wi-Fi is not connected.
 */
package com.talvonia.colors.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiBssidProvider {

    private final Context context;

    public WifiBssidProvider(Context context) {
        this.context = context;
    }

    private WifiInfo getWifiInfo() {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    private boolean isWifiConnected() {
        NetworkInfo nwInfo = getWifiNetworkInfo();
        return nwInfo != null && nwInfo.isConnected();
    }

    private NetworkInfo getWifiNetworkInfo() {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }

    public String getBssid() {
        WifiInfo wInfo = getWifiInfo();
        return wInfo != null && isWifiConnected() ? wInfo.getBSSID() : null;
    }
}
