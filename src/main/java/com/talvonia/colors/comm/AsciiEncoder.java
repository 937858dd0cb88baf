package com.talvonia.colors.comm;

import com.talvonia.colors.entity.TimeEntity;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers for device frames and log output.
 */
public class AsciiEncoder {

    public static byte[] encode(String text) {
        // Null gives an empty array. Characters outside ASCII become the charset's replacement
        // byte '?'.
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Bytes as space-separated hex pairs, for the logs.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            builder.append(String.format("%02X ", b & 0xFF));
        }
        // trim drops the last separator; an empty array gives "".
        return builder.toString().trim();
    }

    /**
     * The two length bytes of a frame: low byte first, then high byte.
     */
    public static byte[] encodeLength(int length) {
        // For example, 300 gives {0x2C, 0x01}. Bits above 16 are lost.
        return new byte[]{(byte) (length & 0xFF), (byte) ((length >> 8) & 0xFF)};
    }

    /**
     * A 0-based 12-hour index with AM or PM back to an hour of 0-23, the inverse of
     * TimeEntity(int, int).
     */
    public static int packTime(int hour, TimeEntity.AmOrPm amOrPm) {
        // Index 11 is twelve o'clock: 11 AM gives 0, 11 PM gives 12. Otherwise index 2 PM gives 15
        // and index 2 AM gives 3.
        if (hour == 11) {
            return amOrPm == TimeEntity.AmOrPm.PM ? 12 : 0;
        }
        return amOrPm == TimeEntity.AmOrPm.PM ? hour + 13 : hour + 1;
    }
}
