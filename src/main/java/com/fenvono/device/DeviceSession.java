/*
 * Static gate for printer access: a one-permit semaphore lets one caller in at a time, and a
 * volatile flag records that the device was opened.
 */
package com.fenvono.device;

import java.util.concurrent.Semaphore;

/**
 * One request at a time owns the printer: acquire before device I/O, release after.
 */
public final class DeviceSession {

    private static final Semaphore owner = new Semaphore(1);
    private static volatile boolean opened;

    public static void acquire() {
        // Waits without reacting to interrupts; every acquire needs a matching release() or later
        // callers block forever.
        owner.acquireUninterruptibly();
    }

    public static void release() {
        owner.release();
    }

    /** Marks the device as opened after it passed the link test. */
    public static void open() {
        opened = true;
    }

    public static boolean isOpened() {
        return opened;
    }
}
