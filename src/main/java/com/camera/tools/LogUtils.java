/*
 * Thin static wrappers over android.util.Log that put every message under one fixed tag. The
 * varargs forms build the text with String.format first, so a bad format throws before anything is
 * logged.
 */
package com.camera.tools;

import android.util.Log;

/**
 * Writes the library's messages to android.util.Log under one tag.
 */
public class LogUtils {
    private static final String TAG = "JYCamera";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String format, Object... args) {
        Log.i(TAG, String.format(format, args));
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
