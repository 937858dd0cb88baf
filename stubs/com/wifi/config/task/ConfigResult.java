package com.wifi.config.task;

import java.net.InetAddress;

/**
 * Stand-in for the smart-config library's result (com.wifi.config.task.ConfigResult, obfuscated
 * com.b.a.a.d_2; not served by any registry): whether a device answered, whether the task was
 * cancelled, the device's id (its MAC as hex) and the address it answered from.
 */
public class ConfigResult {

    private final boolean success;
    private final boolean cancelled;
    private final String deviceId;
    private final InetAddress inetAddress;

    ConfigResult(boolean success, boolean cancelled, String deviceId, InetAddress inetAddress) {
        this.success = success;
        this.cancelled = cancelled;
        this.deviceId = deviceId;
        this.inetAddress = inetAddress;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
