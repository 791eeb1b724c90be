/*
 * Writes info-level messages under one fixed tag. String.valueOf turns a null message into the
 * text null.
 */
package com.veltavio.fastcheck.util;

import android.util.Log;

/**
 * 应用日志
 */
public class MyLog {

    private static final String TAG = "fastcheck";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
