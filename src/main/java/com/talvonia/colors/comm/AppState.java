/*
 * Holds one process-wide session record: auth token, Wi-Fi credentials, device address, AP or STA
 * work mode, login flag, the known device list and a map of loosely typed extras. Every static
 * accessor goes through getInstance, which creates the record lazily with double-checked locking
 * on the volatile field. The first read or write after reset therefore starts from defaults: mode
 * AP, logged out, nothing stored.
 */
package com.talvonia.colors.comm;

import com.talvonia.colors.device.DeviceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppState {

    public enum WorkMode {
        AP, STA;
    }

    private static volatile AppState instance = null;

    private String token;

    private String wifiPassword;

    private String deviceIp;

    private String lastSsid;

    private WorkMode mode = WorkMode.AP;

    private boolean loggedIn;

    private String wifiSsid;

    private List<DeviceInfo> devices = new ArrayList<>();

    private Map<String, Object> extras = new HashMap<>(20);

    private AppState() {
    }

    public static AppState getInstance() {
        if (instance == null) {
            synchronized (AppState.class) {
                if (instance == null) instance = new AppState();
            }
        }
        return instance;
    }

    /**
     * Empties the device list before dropping the instance, so a caller still holding the list
     * from getDevices sees it empty rather than stale.
     */
    public static void reset() {
        clearDevices();
        instance = null;
    }

    public static String getToken() {
        return getInstance().token;
    }

    public static void setToken(String token) {
        getInstance().token = token;
    }

    public static String getWifiPassword() {
        return getInstance().wifiPassword;
    }

    public static void setWifiPassword(String wifiPassword) {
        getInstance().wifiPassword = wifiPassword;
    }

    public static String getDeviceIp() {
        return getInstance().deviceIp;
    }

    public static void setDeviceIp(String deviceIp) {
        getInstance().deviceIp = deviceIp;
    }

    public static String getLastSsid() {
        return getInstance().lastSsid;
    }

    public static void setLastSsid(String lastSsid) {
        getInstance().lastSsid = lastSsid;
    }

    public static WorkMode getMode() {
        return getInstance().mode;
    }

    public static void setMode(WorkMode mode) {
        getInstance().mode = mode;
    }

    public static boolean isStationMode() {
        return WorkMode.STA == getMode();
    }

    public static boolean isLoggedIn() {
        return getInstance().loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        getInstance().loggedIn = loggedIn;
    }

    public static String getWifiSsid() {
        return getInstance().wifiSsid;
    }

    public static void setWifiSsid(String wifiSsid) {
        getInstance().wifiSsid = wifiSsid;
    }

    /**
     * Returns the live list, not a copy, so changes made through it alter the shared state.
     */
    public static List<DeviceInfo> getDevices() {
        return getInstance().devices;
    }

    /**
     * Refills the existing list in place, so null or empty input just empties it. Passing the very
     * list that getDevices returned leaves it empty, because clear runs before addAll.
     */
    public static void setDevices(List<DeviceInfo> devices) {
        getInstance().devices.clear();
        if (devices != null && !devices.isEmpty()) {
            getInstance().devices.addAll(devices);
        }
    }

    public static int getDeviceCount() {
        return getInstance().devices.size();
    }

    /**
     * Reads the field directly instead of calling getInstance, so clearing before any access does
     * not create an instance.
     */
    public static void clearDevices() {
        if (instance != null) {
            instance.devices.clear();
        }
    }

    /**
     * Only a boxed Integer is returned; a missing key or a value of another type, such as a Long,
     * yields defaultValue.
     */
    public static int getExtraInt(String key, int defaultValue) {
        Object value = getInstance().extras.get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return defaultValue;
    }

    public static void putExtra(String key, Object value) {
        getInstance().extras.put(key, value);
    }

    public static void clearExtras() {
        if (instance != null && instance.extras != null && !instance.extras.isEmpty()) {
            instance.extras.clear();
        }
    }
}
