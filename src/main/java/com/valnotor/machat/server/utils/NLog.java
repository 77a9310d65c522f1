/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text null.
 */
package com.valnotor.machat.server.utils;

import android.util.Log;

/**
 * 日志
 */
public class NLog {
    private static final String TAG = "MaChat";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        // The Throwable itself must be non-null; its stack trace is passed along with its message.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
