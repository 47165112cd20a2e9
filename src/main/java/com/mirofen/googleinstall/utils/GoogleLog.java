/*
 * Wraps android.util.Log so that debug, info and warning output appears only while
 * GoogleConstants.outLog is true.
 */
package com.mirofen.googleinstall.utils;

import android.util.Log;

import com.mirofen.googleinstall.GoogleConstants;

/**
 * GoogleLog
 */
public class GoogleLog {

    public static void d(String tag, String msg) {
        if (GoogleConstants.outLog) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (GoogleConstants.outLog) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (GoogleConstants.outLog) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (GoogleConstants.outLog) {
            Log.w(tag, msg);
        }
    }

    /**
     * Not gated by outLog, so error lines reach logcat even when other output is off.
     */
    public static void e(String tag, String Msg) {
        Log.e(tag, Msg);
    }
}
