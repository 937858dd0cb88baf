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

    private String serverUrl;

    private String ssid;

    private String deviceId;

    private WorkMode mode = WorkMode.AP;

    private boolean loggedIn;

    private String appVersion;

    private List<DeviceInfo> patterns = new ArrayList<>();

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

    public static void reset() {
        clearPatterns();
        instance = null;
    }

    public static String getToken() {
        return getInstance().token;
    }

    public static void setToken(String token) {
        getInstance().token = token;
    }

    public static String getServerUrl() {
        return getInstance().serverUrl;
    }

    public static void setServerUrl(String serverUrl) {
        getInstance().serverUrl = serverUrl;
    }

    public static String getSsid() {
        return getInstance().ssid;
    }

    public static void setSsid(String ssid) {
        getInstance().ssid = ssid;
    }

    public static String getDeviceId() {
        return getInstance().deviceId;
    }

    public static void setDeviceId(String deviceId) {
        getInstance().deviceId = deviceId;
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

    public static String getAppVersion() {
        return getInstance().appVersion;
    }

    public static void setAppVersion(String appVersion) {
        getInstance().appVersion = appVersion;
    }

    public static List<DeviceInfo> getPatterns() {
        return getInstance().patterns;
    }

    public static void setPatterns(List<DeviceInfo> patterns) {
        getInstance().patterns.clear();
        if (patterns != null && !patterns.isEmpty()) {
            getInstance().patterns.addAll(patterns);
        }
    }

    public static int getPatternCount() {
        return getInstance().patterns.size();
    }

    public static void clearPatterns() {
        if (instance != null) {
            instance.patterns.clear();
        }
    }

    public static int getExtraInt(String key, int defaultValue) {
        Object obj = getInstance().extras.get(key);
        if (obj instanceof Integer) {
            return (Integer) obj;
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
