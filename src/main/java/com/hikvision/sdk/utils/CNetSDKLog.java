/*
 * Writes SDK messages to Android's Log under the single tag VMSNetSDK, at info or error level.
 */
package com.hikvision.sdk.utils;

import android.util.Log;

/**
 * SDK日志
 */
public class CNetSDKLog {

    private static final String TAG = "VMSNetSDK";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
