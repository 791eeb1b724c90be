/*
 * Copies a named app database file into a directory on external storage as a backup. Errors are
 * logged and never passed to the caller.
 */
package com.veltavio.fastcheck.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 后台任务
 */
public class TaskUtil {

    private static final String DB_NAME = "FsDetect.sqlite";

    /**
     * 把检测数据库复制到公共目录 FSD_PUBLIC 作为备份
     */
    public static void backupDatabase(Context context) {
        File src = context.getDatabasePath(DB_NAME);
        File dir = new File(Environment.getExternalStorageDirectory(), "FSD_PUBLIC");
        // With no database file, nothing is created or copied.
        if (!src.exists()) {
            return;
        }
        dir.mkdirs();
        // try-with-resources closes both streams even when the copy fails. An existing backup file
        // is overwritten.
        try (InputStream is = new FileInputStream(src);
             OutputStream os = new FileOutputStream(new File(dir, DB_NAME))) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception e) {
            Log.e("TaskUtil", "backupDatabase", e);
        }
    }
}
