package com.wifi.config.task;

/**
 * Stand-in for the smart-config library's result (not served by any registry): one device that
 * joined the network.
 */
public interface ConfigResult {
    String getDeviceId();
}
