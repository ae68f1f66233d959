package com.quaretix.video.util;

import android.util.Log;

/**
 * Debug logging that writes to logcat only while debugMode is set.
 */
public class Logger {

    /**
     * Set by TheApplication.onCreate from AppConfig; false keeps every call silent.
     */
    public static boolean debugMode = false;

    public static void d(String tag, String msg) {
        if (debugMode) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }
}
