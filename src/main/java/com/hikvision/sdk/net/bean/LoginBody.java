/*
 * Lenient XML mapping of a login reply: unknown elements are ignored, and a missing Status or
 * Params leaves 0 or null.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 登录返回
 */
@Root(strict = false)
public class LoginBody {
    @Element(required = false)
    private int Status;
    @Element(required = false)
    private LoginData Params;

    public int getStatus() {
        return Status;
    }

    public LoginData getParams() {
        return Params;
    }
}
