/*
 * Turns a byte array into a US-ASCII string, first overwriting every 0xFF byte with NUL in the
 * caller's own array.
 */
package com.talvonia.colors.comm;

import java.nio.charset.StandardCharsets;

public class AsciiDecoder {

    public static String toAsciiString(byte[] sources) {
        for (int i = 0; i < sources.length; i++) {
            if (-1 == sources[i]) {
                sources[i] = 0; // replace 0xFF bytes with NUL
            }
        }
        return new String(sources, StandardCharsets.US_ASCII);
    }

}
