package com.talvonia.colors.comm;

import android.view.View;

import java.io.Closeable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks on text input, colour and stream helpers shared by the app.
 */
public class InputChecker {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /**
     * True for a string with at least one character that is not white space.
     */
    public static boolean isValid(String text) {
        return text != null && !text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * True for a whole number of decimal digits.
     */
    public static boolean isNumber(String text) {
        // The whole string must match, so signs fail ("-1" is false). Very long digit runs pass
        // even past the int range.
        return isNotEmpty(text) && text.matches("\\d+");
    }

    public static boolean isValidIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * A colour int as #AARRGGBB, readable by Color.parseColor.
     */
    public static String toHex(int color) {
        // A negative int prints as unsigned: 0xFFFF0000 gives "#FFFF0000".
        return String.format(Locale.US, "#%08X", color);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The size part of a view's measure spec.
     */
    public static int resolveSize(int measureSpec) {
        // The mode bits are dropped.
        return View.MeasureSpec.getSize(measureSpec);
    }
}
