package com.zalvorio.carposmobile.utils;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the calling class and method, so a call with "" still
 * marks where it was made.
 */
public class Logger {

    public static void debug(String msg) {
        Log.d(tag(), message(msg));
    }

    public static void info(String msg) {
        Log.i(tag(), message(msg));
    }

    public static void error(String msg) {
        Log.e(tag(), message(msg));
    }

    private static String message(String msg) {
        return msg == null ? "null" : msg;
    }

    private static String tag() {
        // [0] getStackTrace, [1] tag, [2] debug/info/error, [3] the caller
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName();
    }
}
