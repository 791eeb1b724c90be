/*
 * Keeps one shared DbUtils handle and reopens it when the application context changes or the
 * handle has been closed.
 */
package com.veltavio.fastcheck.util;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * The app's local store (xUtils DbUtils), opened once per application context.
 */
public class DbUtil {

    private static final String DB_NAME = "fastcheck.db";
    private static DbUtils db;
    private static Context dbContext;

    public static synchronized DbUtils getDb(Context context) {
        Context app = context.getApplicationContext();
        // Comparing application contexts by identity means a different application object closes
        // the old handle and opens a new one on the same file.
        if (db == null || dbContext != app || !db.isOpen()) {
            if (db != null && db.isOpen()) {
                db.close();
            }
            db = DbUtils.create(app, DB_NAME);
            dbContext = app;
        }
        return db;
    }
}
