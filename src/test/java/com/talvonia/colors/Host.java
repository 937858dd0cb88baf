/*
 * Sets up the Robolectric host for the app's tests and gives them a bounded way to wait.
 * wifiConnected grants fine location, turns Wi-Fi on, installs a WifiInfo with SSID, BSSID and
 * local address, and marks the Wi-Fi network connected in ConnectivityManager, all through shadows
 * of the one test Application it returns. idleUntil alternates main-looper idling with short
 * sleeps, so work that background threads post gets run while the condition is polled.
 */
package com.talvonia.colors;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * The host's part in tests: Wi-Fi on and connected, local address 127.0.0.1, location permission
 * granted; and a bounded wait that keeps the main looper running.
 */
public final class Host {

    public static final String SSID = "HomeNet";
    public static final String BSSID = "02:00:00:00:00:01";

    private Host() {
    }

    public static Application wifiConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        // Android reports a UTF-8 SSID in double quotes, so the shadow gets the quoted form while
        // SSID stays bare for tests to compare with.
        shadowInfo.setSSID("\"" + SSID + "\"");
        shadowInfo.setBSSID(BSSID);
        shadowInfo.setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        // Both the per-type entry and the active network are set, so a lookup by either route sees
        // a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(net);
        return app;
    }

    /**
     * Runs the main looper until the condition holds; false when it did not within the time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives socket and worker threads time to post to the main looper before the
            // next idle.
            Thread.sleep(20);
        }
        // One last idle and check after the deadline, so a condition met during the final sleep
        // still counts; with a timeoutMs of 0 this is the only check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
