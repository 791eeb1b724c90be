/*
 * A static holder read by the background service and the camera code; nothing here creates the
 * instance or sets its fields.
 */
package com.melraro.va.app;

import android.os.Environment;

import com.melraro.channel.MPU;
import com.melraro.channel.TSChannel;
import com.melraro.va.app.camera.PreviewThread;

/**
 * The phone-as-unit side's shared state: the unit's channel to the platform, the camera thread
 * parked while no screen shows it, and where snapshots go. __instance__ is set by whoever runs
 * the unit side.
 */
public class MPUSDKManager {

    public static MPUSDKManager __instance__;

    /**
     * Computed once, when the class loads, from the external storage path at that time.
     */
    public static String sPictureRoot = Environment.getExternalStorageDirectory() + "/mpu/picture";

    public TSChannel mMPU;
    public PreviewThread mTeampThread;

    /** this phone's unit id on the platform, "" when the unit side is not running */
    public static String getPuid() {
        MPUSDKManager mgr = __instance__;
        // Because of the instanceof check, a channel of any other type also gives "".
        if (mgr != null && mgr.mMPU instanceof MPU) {
            return ((MPU) mgr.mMPU).getPuid();
        }
        return "";
    }
}
