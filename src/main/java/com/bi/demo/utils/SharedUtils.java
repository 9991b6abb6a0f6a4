/*
 * Strings in one private SharedPreferences file, "bi_sdk", shared by every caller of this class.
 */
package com.bi.demo.utils;

import android.content.Context;

/**
 * The SDK's own SharedPreferences.
 */
public class SharedUtils {

    private static final String NAME = "bi_sdk";

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply saves in the background: a later getString sees the value at once, but a process
        // that dies first may lose it.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
