package com.lge.octopus.utils;

import android.util.Log;

/**
 * Logs through android.util.Log, every tag preceded by the prefix the device policy gives (its
 * friend log tag), e.g. "JJ_" + "BleCentral".
 */
public class Logging {
    private static String sPrefix = "";

    public static void setPrefix(String prefix) {
        sPrefix = prefix;
    }

    // String.valueOf: callers pass messages such as e.getMessage() that may be null, which Log refuses.
    public static void d(String tag, String msg) {
        Log.d(sPrefix + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(sPrefix + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(sPrefix + tag, String.valueOf(msg));
    }
}
