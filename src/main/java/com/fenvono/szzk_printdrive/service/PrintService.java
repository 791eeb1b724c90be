/*
 * Static shared state: a public Handler for replies, set and read directly by other code, and a
 * volatile busy flag seen across threads.
 */
package com.fenvono.szzk_printdrive.service;

import android.os.Handler;

/**
 * The print service's shared state: the handler its answers go to and whether a device test is
 * running.
 */
public final class PrintService {

    public static Handler replyHandler;

    private static volatile boolean busy;

    public static void setBusy(boolean isBusy) {
        busy = isBusy;
    }

    public static boolean isBusy() {
        return busy;
    }
}
