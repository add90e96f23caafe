/*
 * Thin aliases over Logger2. The log, d and debug variants forward to Logger2.d and e forwards to
 * Logger2.e, while i, info and logException call android.util.Log directly but check
 * Logger2.enabled themselves.
 */
package com.valvatec.launcher.icon;

import android.util.Log;

import com.valvatec.util.Logger2;

/**
 * Launcher logging; like Logger2 it writes only while Logger2.enabled is set.
 */
public final class DebugLog {

    public static void log(String message) {
        Logger2.d(message);
    }

    public static void log(String tag, String message) {
        Logger2.d(tag, message);
    }

    public static void d(String tag, String message) {
        Logger2.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Logger2.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (Logger2.enabled) {
            Log.i(tag, message);
        }
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void e(String tag, String message) {
        Logger2.e(tag, message);
    }

    /**
     * The throwable is passed to Log.e, so its stack trace is written too.
     */
    public static void logException(String tag, String message, Throwable tr) {
        if (Logger2.enabled) {
            Log.e(tag, message, tr);
        }
    }
}
