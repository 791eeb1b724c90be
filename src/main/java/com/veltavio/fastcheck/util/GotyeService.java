/*
 * Reads and writes settings and cached JSON in one private SharedPreferences file. Every method
 * opens the file again from the given context. Writes use apply, so the new value is readable in
 * memory at once while the disk write finishes in the background.
 */
package com.veltavio.fastcheck.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地设置与缓存（SharedPreferences "gotye"）
 */
public class GotyeService {

    private static final String PREFS = "gotye";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key) {
        // A key that has never been written gives null.
        return prefs(context).getString(key, null);
    }

    private static void putString(Context context, String key, String value) {
        // Passing null as the value removes the key, so later reads return null again.
        prefs(context).edit().putString(key, value).apply();
    }

    /** 横竖屏：0 未设置，1 横屏，-1 竖屏 */
    public static int isLandscape(Context context) {
        // The result is an int, not a boolean; 0 means nothing has been stored yet.
        return prefs(context).getInt("landscape", 0);
    }

    public static void setLandscape(Context context, int landscape) {
        prefs(context).edit().putInt("landscape", landscape).apply();
    }

    /**
     * The getter reads and setDevices writes the same "devices" key.
     */
    public static String getDeviceList(Context context) {
        return getString(context, "devices");
    }

    public static void setDevices(Context context, String json) {
        putString(context, "devices", json);
    }

    public static int getHasClearPrinterType(Context context) {
        // Gives 0 when the flag has never been set.
        return prefs(context).getInt("hasClearPrinterType", 0);
    }

    public static void setHasClearPrinterType(Context context, int value) {
        prefs(context).edit().putInt("hasClearPrinterType", value).apply();
    }

    public static boolean getLocalBooleanData(Context context, String key) {
        // Gives false when the key is missing.
        return prefs(context).getBoolean(key, false);
    }

    public static void setLocalBooleanData(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getLocalStringData(Context context, String key) {
        return getString(context, key);
    }

    public static void setLocalStringData(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static int getLocalIntData(Context context, String key) {
        // Gives 0 when the key is missing, so a stored 0 cannot be told apart from an unset key.
        return prefs(context).getInt(key, 0);
    }

    public static void setLocalIntData(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** 默认检测仪（蓝牙地址）：1 光度/批量检测，2 农残，3 单项检测 */
    public static String getDefaultCheckDevice(Context context) {
        // Each of the three default devices has its own key, so setting one leaves the other two
        // unchanged.
        return getString(context, "defaultCheckDevice");
    }

    public static void setDefaultCheckDevice(Context context, String address) {
        putString(context, "defaultCheckDevice", address);
    }

    public static String getDefaultCheckDevice2(Context context) {
        return getString(context, "defaultCheckDevice2");
    }

    public static void setDefaultCheckDevice2(Context context, String address) {
        putString(context, "defaultCheckDevice2", address);
    }

    public static String getDefaultCheckDevice3(Context context) {
        return getString(context, "defaultCheckDevice3");
    }

    public static void setDefaultCheckDevice3(Context context, String address) {
        putString(context, "defaultCheckDevice3", address);
    }

    /**
     * All the cache getters and setters below share the one preferences file and differ only by
     * the caller's key. Reading getBatchJcCache and getNcyCache with the same key therefore
     * returns the same entry.
     */
    public static String getBatchJcCache(Context context, String key) {
        return getString(context, key);
    }

    public static void setBatchJcCache(Context context, String key, String json) {
        putString(context, key, json);
    }

    public static String getBatchJcTestItemCache(Context context, String key) {
        return getString(context, key);
    }

    public static void setBatchJcTestItemCache(Context context, String key, String json) {
        putString(context, key, json);
    }

    public static String getBatchJcStandardsCache(Context context, String key) {
        return getString(context, key);
    }

    public static void setBatchJcStandardsCache(Context context, String key, String json) {
        putString(context, key, json);
    }

    public static String getNcyCache(Context context, String key) {
        return getString(context, key);
    }

    public static void setNcyCache(Context context, String key, String json) {
        putString(context, key, json);
    }

    public static String getNcyTestItemCache(Context context, String key) {
        return getString(context, key);
    }

    public static void setNcyTestItemCache(Context context, String key, String json) {
        putString(context, key, json);
    }
}
