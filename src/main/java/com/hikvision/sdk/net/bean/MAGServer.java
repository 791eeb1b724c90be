/*
 * Lenient XML mapping of a MAG address with one host string and two ports.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 流媒体网关(MAG)地址
 */
@Root(strict = false)
public class MAGServer {
    /**
     * No name is given, so each element name must match its field name exactly; a missing element
     * leaves null or 0.
     */
    @Element(required = false)
    private String MAGAddr;
    @Element(required = false)
    private int MAGHttpSerPort;
    @Element(required = false)
    private int MAGStreamSerPort;

    public String getMAGAddr() {
        return MAGAddr;
    }

    public int getMAGHttpSerPort() {
        return MAGHttpSerPort;
    }

    public int getMAGStreamSerPort() {
        return MAGStreamSerPort;
    }
}
