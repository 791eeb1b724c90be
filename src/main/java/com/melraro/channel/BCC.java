/*
 * Exposes native device search, device configuration and same-LAN lookup calls. The public
 * synchronized wrappers all hold the BCC class lock, so calls made through them never overlap, and
 * setConfig unpacks a TBCCDevInfo into the five native arguments.
 */
package com.melraro.channel;

import com.melraro.client.TBCCDevInfo;

public class BCC {

    public static native int startUp();
    public static native void cleanUp();
    public static native int bCCSetConfig(String szMAC,
                            int bDHCP,
                            String szIP,
                            String szMask,
                            String szOEMData);

    private static native int bCCSearchDev();
    public static native int bCCRecvSearchResult(TBCCDevInfo devInfo);
    private static native void oneLanLoop();
    private static native boolean isInOneLan(String puid, String[] string, int[] ints);

    public static synchronized void loop(){
        oneLanLoop();
    }

    public static synchronized boolean inOneLan(String puid, String[] ip, int[] port) {
        return isInOneLan(puid, ip, port);
    }

    public static synchronized int searchDev(){
        return bCCSearchDev();
    }

    public static synchronized int recvSearchResult(TBCCDevInfo devInfos){
        return bCCRecvSearchResult(devInfos);
    }

    public static synchronized int setConfig(TBCCDevInfo devInfo){
        return bCCSetConfig(devInfo.szMAC, devInfo.bDHCP, devInfo.szIP, devInfo.szMask, devInfo.szOEMData );
    }

    static {
        // Runs on first use of the class, so the library is loaded before any of its native
        // methods can be called.
        System.loadLibrary("TSChannel");
    }
}
