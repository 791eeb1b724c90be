/*
 * Keeps the application instance in a static field at startup so static helpers can show toasts
 * from anywhere. Every overload ends in one private method, which drops empty messages and moves
 * to the main thread when needed.
 */
package com.veltavio.fastcheck.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 应用基类：保存全局上下文并提供 Toast 提示
 */
public class BaseApplication extends Application {

    private static Application context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, string messages are dropped by the null check below.
        context = this;
    }

    public static void showToast(String message) {
        showToast(message, Toast.LENGTH_LONG, 0);
    }

    public static void showToast(int message) {
        showToast(context.getString(message), Toast.LENGTH_LONG, 0);
    }

    public static void showToastShort(String message) {
        showToast(message, Toast.LENGTH_SHORT, 0);
    }

    /** 提示 message（资源 id），duration 为 Toast 时长，yOffset 为距底部的偏移 */
    public static void showToast(int message, int duration, int yOffset) {
        showToast(context.getString(message), duration, yOffset);
    }

    private static void showToast(final String message, final int duration, final int yOffset) {
        if (context == null || message == null || message.length() == 0) {
            return;
        }
        // 工作线程里的提示交给主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Runs again on the main thread, where the thread check passes.
                    showToast(message, duration, yOffset);
                }
            });
            return;
        }
        Toast toast = Toast.makeText(context, message, duration);
        // A zero or negative offset keeps the default toast position.
        if (yOffset > 0) {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }
        toast.show();
    }
}
