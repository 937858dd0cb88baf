/*
 * Static Wi-Fi helpers over Android's ConnectivityManager and WifiManager: a connected check,
 * connection info, the SSID without quotes, and the connected BSSID as found in scan results. Two
 * channel-to-frequency tables are built once at class load. One is a list indexed by 2.4 GHz
 * channel; the other is a sparse map that also covers 5 GHz channels.
 */
package com.talvonia.colors.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiUtil {

    private static final String LOG_TAG = "k";

    /**
     * The index equals the channel number, so get(6) gives 2437 MHz. Channels 1 to 13 follow 2407
     * + 5n, for example 13 gives 2472, and channel 14 at 2484 breaks that pattern.
     */
    private static final ArrayList<Integer> CHANNEL_FREQUENCIES = new ArrayList<>(Arrays.asList(
            0,    // 0, unused
            2412, // 1
            2417, // 2
            2422, // 3
            2427, // 4
            2432, // 5
            2437, // 6
            2442, // 7
            2447, // 8
            2452, // 9
            2457, // 10
            2462, // 11
            2467, // 12
            2472, // 13
            2484  // 14
    ));
    /**
     * Keys are the channel numbers themselves, so gaps such as 15 to 35 take no space and get
     * returns null for unlisted channels. The 5 GHz entries follow 5000 + 5 × channel: 36 gives
     * 5180 and 149 gives 5745.
     */
    private static SparseArray<Integer> CHANNEL_FREQUENCY_MAP = new SparseArray<>();

    static {
        CHANNEL_FREQUENCY_MAP.put(1, 2412);
        CHANNEL_FREQUENCY_MAP.put(2, 2417);
        CHANNEL_FREQUENCY_MAP.put(3, 2422);
        CHANNEL_FREQUENCY_MAP.put(4, 2427);
        CHANNEL_FREQUENCY_MAP.put(5, 2432);
        CHANNEL_FREQUENCY_MAP.put(6, 2437);
        CHANNEL_FREQUENCY_MAP.put(7, 2442);
        CHANNEL_FREQUENCY_MAP.put(8, 2447);
        CHANNEL_FREQUENCY_MAP.put(9, 2452);
        CHANNEL_FREQUENCY_MAP.put(10, 2457);
        CHANNEL_FREQUENCY_MAP.put(11, 2462);
        CHANNEL_FREQUENCY_MAP.put(12, 2467);
        CHANNEL_FREQUENCY_MAP.put(13, 2472);
        CHANNEL_FREQUENCY_MAP.put(14, 2484);
        CHANNEL_FREQUENCY_MAP.put(36, 5180);
        CHANNEL_FREQUENCY_MAP.put(40, 5200);
        CHANNEL_FREQUENCY_MAP.put(44, 5220);
        CHANNEL_FREQUENCY_MAP.put(48, 5240);
        CHANNEL_FREQUENCY_MAP.put(52, 5260);
        CHANNEL_FREQUENCY_MAP.put(56, 5280);
        CHANNEL_FREQUENCY_MAP.put(60, 5300);
        CHANNEL_FREQUENCY_MAP.put(64, 5320);
        CHANNEL_FREQUENCY_MAP.put(100, 5500);
        CHANNEL_FREQUENCY_MAP.put(104, 5520);
        CHANNEL_FREQUENCY_MAP.put(108, 5540);
        CHANNEL_FREQUENCY_MAP.put(112, 5560);
        CHANNEL_FREQUENCY_MAP.put(116, 5580);
        CHANNEL_FREQUENCY_MAP.put(120, 5600);
        CHANNEL_FREQUENCY_MAP.put(124, 5620);
        CHANNEL_FREQUENCY_MAP.put(128, 5640);
        CHANNEL_FREQUENCY_MAP.put(132, 5660);
        CHANNEL_FREQUENCY_MAP.put(136, 5680);
        CHANNEL_FREQUENCY_MAP.put(140, 5700);
        CHANNEL_FREQUENCY_MAP.put(149, 5745);
        CHANNEL_FREQUENCY_MAP.put(153, 5765);
        CHANNEL_FREQUENCY_MAP.put(157, 5785);
        CHANNEL_FREQUENCY_MAP.put(161, 5805);

    }

    /**
     * Only Wi-Fi counts, so a phone on mobile data alone is reported as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager or Wi-Fi NetworkInfo counts as not connected.
        NetworkInfo info = manager != null ? manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        return info != null && info.isConnected();
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager != null ? wifiManager.getConnectionInfo() : null;
    }

    public static WifiManager getWifiManager(Context context) {
        // Uses the given context directly, while getConnectedBssid looks the service up through
        // the application context.
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Android reports SSIDs wrapped in double quotes. Every quote is removed, so a name that
     * itself contains quotes loses them too. Returns null when there is no info or InputChecker
     * rejects the raw SSID.
     */
    public static String getSsid(Context context) {
        WifiInfo wifiInfo = getWifiInfo(context);
        if (wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            return InputChecker.isValid(ssid)
                    ? ssid.replace("\"", "")
                    : null;
        }
        return null;
    }


    /**
     * Matches the connection's BSSID against the cached scan list and keeps scanning after a
     * match, so the last equal entry wins. A null context gives null.
     */
    public static String getConnectedBssid(Context context) {
        String connectedWifiMac = null;
        // wifi信息
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                List<ScanResult> scanResults = wifiManager.getScanResults();
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (scanResults != null && connectionInfo != null) {
                    for (int i = 0; i < scanResults.size(); i++) {
                        ScanResult result = scanResults.get(i);

                        // The BSSID is returned only if the connected access point also appears in
                        // the latest scan results; otherwise null, as when no access point is
                        // connected.
                        if (result.BSSID != null && result.BSSID.equals(connectionInfo.getBSSID())) {
                            connectedWifiMac = result.BSSID;
                        }
                    }
                }
            }
        }

        return connectedWifiMac;
    }


}
