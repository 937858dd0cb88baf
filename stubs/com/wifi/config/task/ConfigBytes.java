package com.wifi.config.task;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the smart-config library's byte helpers (obfuscated com.b.a.a.d.a_2 and
 * com.b.a.a.d.d; not served by any registry): the bytes of a text and of a BSSID.
 */
public final class ConfigBytes {

    private ConfigBytes() {
    }

    public static byte[] of(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * "02:00:00:00:00:01" gives its six bytes; no BSSID (Wi-Fi not connected) gives six zeros.
     */
    public static byte[] ofBssid(String bssid) {
        byte[] bytes = new byte[6];
        if (bssid != null) {
            String[] parts = bssid.split(":");
            for (int i = 0; i < bytes.length && i < parts.length; i++) {
                bytes[i] = (byte) Integer.parseInt(parts[i], 16);
            }
        }
        return bytes;
    }
}
