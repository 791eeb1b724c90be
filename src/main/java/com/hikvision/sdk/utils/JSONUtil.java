/*
 * Reads one named field from an org.json JSONObject as a String, int, long, boolean, byte or
 * double, and falls back to the caller's default instead of throwing. Each overload returns the
 * default when the key is missing or holds JSON null, which isNull treats alike. It also returns
 * the default when the stored value cannot be converted, because the JSONException is swallowed.
 */
package com.hikvision.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON工具类
 */
final class JSONUtil {

    /**
     * Private constructor, since the class holds only static helpers.
     */
    private JSONUtil() {}

    /**
     * json must not be null, because isNull would then throw a NullPointerException, which is not
     * caught. This overload is package-private, but the class itself is package-private too, so
     * every overload is usable only inside this package.
     */
    static String getValue(final JSONObject json, final String name, final String defVal) {
        String result = defVal;

        try {
            if (!json.isNull(name)) {
                result = json.getString(name);
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }

    public static int getValue(final JSONObject json, final String name, final int defVal) {
        int result = defVal;

        try {
            if (!json.isNull(name)) {
                result = json.getInt(name);
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }

    public static long getValue(final JSONObject json, final String name, final long defVal) {
        long result = defVal;

        try {
            if (!json.isNull(name)) {
                result = json.getLong(name);
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }

    public static boolean getValue(final JSONObject json, final String name, final boolean defVal) {
        boolean result = defVal;

        try {
            if (!json.isNull(name)) {
                result = json.getBoolean(name);
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }

    public static byte getValue(final JSONObject json, final String name, final byte defVal) {
        byte result = defVal;

        try {
            if (!json.isNull(name)) {
                // Narrowed from int by a plain cast, so values outside -128..127 wrap; for example
                // 300 becomes 44.
                result = (byte) json.getInt(name);
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }

    public static double getValue(final JSONObject json, final String name, final double defVal) {
        double result = defVal;

        try {
            if (!json.isNull(name)) {
                result = json.getDouble(name);
            }
        } catch (JSONException e) {
            // Nothing to do
        }

        return result;
    }
}
