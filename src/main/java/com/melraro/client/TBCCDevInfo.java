/*
 * Plain data holder whose public fields describe one device's network settings, without logic.
 */
package com.melraro.client;

public class TBCCDevInfo {
    public String szName;
    public String szMAC;
    public String szIP;
    public int iPort;
    public String szMask;
    public int bDHCP;
    public String szOEMData;
}
