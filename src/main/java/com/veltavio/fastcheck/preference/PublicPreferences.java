/*
 * Keeps one lazily created wrapper around the app's "public" SharedPreferences file. The first
 * caller's context supplies the application context, and removeKey deletes a single entry and
 * writes the change asynchronously through apply().
 */
package com.veltavio.fastcheck.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 公共偏好设置（SharedPreferences "public"）
 */
public class PublicPreferences {

    private static PublicPreferences instance;

    private final SharedPreferences prefs;

    private PublicPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("public", Context.MODE_PRIVATE);
    }

    public static PublicPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new PublicPreferences(context);
        }
        return instance;
    }

    public void removeKey(String key) {
        prefs.edit().remove(key).apply();
    }
}
