package com.wifi.config.task;

/**
 * Stand-in for the smart-config library's result listener (not served by any registry): told of
 * each device that joined the network.
 */
public interface ConfigListener {
    void onConfigResultAdded(ConfigResult result);
}
