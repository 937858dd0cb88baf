package com.talvonia.colors.comm;

public class Logger {

    /**
     * Calls are kept, but nothing is written.
     */
    public static void log(String text) {
        // logging is disabled
    }

    public static void logPair(String name, String value) {
        // logging is disabled
    }

}
