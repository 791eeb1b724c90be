/*
 * Lenient XML mapping of a device info reply: unknown elements are ignored, and a missing Status
 * or Params leaves 0 or null.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 设备信息返回
 */
@Root(strict = false)
public class DeviceInfoBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private DeviceInfo Params;

    public int getStatus() {
        return Status;
    }

    public DeviceInfo getParams() {
        return Params;
    }
}
