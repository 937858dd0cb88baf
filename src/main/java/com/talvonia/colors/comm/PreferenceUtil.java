/*
 * Thin wrappers over private SharedPreferences that store or read one string or boolean per call.
 * A null file name falls back to my_data. A null context or empty key makes writes do nothing and
 * reads return the caller's default. Writes use apply, so they return before the value reaches
 * disk.
 */
package com.talvonia.colors.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PreferenceUtil {

    public static void putString(Context context, String name, String key, String value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        // A null string is stored as empty, so a later getString returns an empty string rather
        // than the caller's default.
        if (value == null) {
            value = "";
        }
        if (name == null) {
            name = "my_data";
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putBoolean(Context context, String name, String key, boolean value) {
        if (context == null || TextUtils.isEmpty(key)) {
            return;
        }
        if (name == null) {
            name = "my_data";
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (name == null) {
            name = "my_data";
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // instead of returning the default.
        return preference.getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String name, String key, boolean defaultValue) {
        if (context == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        if (name == null) {
            name = "my_data";
        }
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return preference.getBoolean(key, defaultValue);
    }
}
