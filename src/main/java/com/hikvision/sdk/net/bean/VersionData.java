/*
 * Bean for a subsystem version reply, holding a version string and a numeric code.
 */
package com.hikvision.sdk.net.bean;

/**
 * 子系统版本信息（json）
 */
public class VersionData {
    private String subSystemVersion;
    private int subSystemCode;

    public String getSubSystemVersion() {
        return subSystemVersion;
    }

    public int getSubSystemCode() {
        return subSystemCode;
    }
}
