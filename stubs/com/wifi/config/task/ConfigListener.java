package com.wifi.config.task;

/**
 * Stand-in for the smart-config library's result listener (com.wifi.config.task, obfuscated
 * com.b.a.a; not served by any registry): told of each device that joined the network.
 */
public interface ConfigListener {
    void onConfigResult(ConfigResult result);
}
