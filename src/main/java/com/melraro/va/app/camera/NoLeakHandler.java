/*
 * Keeps only a weak link from the handler to its CameraThread, so subclasses reach the thread
 * through mRef.
 */
package com.melraro.va.app.camera;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * The camera thread's handler; it holds its thread weakly so queued messages never keep a stopped
 * thread alive. Built on the calling thread's looper (CameraThread builds it inside its loop).
 */
public class NoLeakHandler extends Handler {

    /**
     * get() returns null once the thread has been collected, so check the result before use.
     */
    protected final WeakReference<CameraThread> mRef;

    public NoLeakHandler(CameraThread thread) {
        mRef = new WeakReference<CameraThread>(thread);
    }
}
