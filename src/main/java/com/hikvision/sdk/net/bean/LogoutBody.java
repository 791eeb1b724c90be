/*
 * Lenient XML mapping of a logout reply holding only Status, 0 when missing.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 登出返回
 */
@Root(strict = false)
public class LogoutBody {
    @Element(required = false)
    private int Status;

    public int getStatus() {
        return Status;
    }
}
