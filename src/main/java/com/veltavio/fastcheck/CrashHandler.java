/*
 * Installs itself as the default uncaught-exception handler and keeps the previous one. On a crash
 * it writes the stack trace to a new log file on external storage, then passes the exception on to
 * the previous handler. saveCrashInfo2File can also be called directly to log any throwable or
 * text.
 */
package com.veltavio.fastcheck;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 未捕获异常处理：把错误信息写入日志文件（/sdcard/FSD_PUBLIC/crash/）后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // The old default must be saved before it is replaced. Call this once: a second call would
        // store this instance as its own delegate.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Logging comes first because the delegate may end the process.
        saveCrashInfo2File(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    public String saveCrashInfo2File(Throwable ex) {
        StringWriter writer = new StringWriter();
        // Printing into a StringWriter captures the full trace, causes included, as text.
        ex.printStackTrace(new PrintWriter(writer));
        return saveCrashInfo2File(writer.toString());
    }

    /** 把一段文字写入新的日志文件，返回文件路径，失败时返回 null */
    public String saveCrashInfo2File(String info) {
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA).format(new Date());
        File dir = new File(Environment.getExternalStorageDirectory(), "FSD_PUBLIC/crash");
        // The exists check comes first because mkdirs returns false for a directory that already
        // exists.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The name is crash-<time>-<n>.log, where n is the current millisecond modulo 1000 (0 to
        // 999), so two crashes in the same second usually get different files.
        File file = new File(dir, "crash-" + time + "-" + System.currentTimeMillis() % 1000 + ".log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(info.getBytes("UTF-8"));
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
