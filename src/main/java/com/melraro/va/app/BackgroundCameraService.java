/*
 * A started service whose only work is to decide, on each start, whether it should keep running.
 */
package com.melraro.va.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melraro.va.app.camera.PreviewThread;

/**
 * Keeps the process running while a parked camera thread
 * (MPUSDKManager.mTeampThread) streams with no screen showing it; stops itself when none does.
 */
public class BackgroundCameraService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MPUSDKManager mgr = MPUSDKManager.__instance__;
        PreviewThread t = mgr != null ? mgr.mTeampThread : null;
        // If there is no manager, no parked thread, or a thread that is not streaming, the service
        // stops for this start and asks not to be recreated.
        if (t == null || !t.isStreaming()) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // START_STICKY lets the system restart the service after killing the process, and each
        // restart repeats this check.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
