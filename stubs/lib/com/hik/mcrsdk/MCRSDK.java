// Stand-in for Hikvision's native media SDK entry (com.hik.mcrsdk.MCRSDK), which no registry serves.
package com.hik.mcrsdk;

/**
 * The native SDK is set up once per process before any RTSP work; this stand-in keeps that state
 * and the print level the app asks for.
 */
public class MCRSDK {

    private static boolean sInited;
    private static int sPrintLevel;

    public static void init() {
        // This stub only sets a flag. The real SDK sets up its native library here.
        sInited = true;
    }

    public static boolean isInited() {
        return sInited;
    }

    /**
     * @param level  log level, 0 turns printing off
     * @param target where the native library writes its log (null: the system log)
     */
    public static void setPrint(int level, Object target) {
        sPrintLevel = level;
    }

    public static int getPrintLevel() {
        return sPrintLevel;
    }
}
