/*
 * Lenient XML mapping of a camera detail reply: unknown elements are ignored, and a missing Status
 * or Params leaves 0 or null.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 监控点详情返回
 */
@Root(strict = false)
public class CameraInfoBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private CameraInfo Params;

    public int getStatus() {
        return Status;
    }

    public CameraInfo getParams() {
        return Params;
    }
}
