/*
 * Top-level shape of a token reply: a numeric status and a params object mapped to AuthToken.
 */
package com.hikvision.sdk.net.bean;

/**
 * 鉴权token返回（json）：{"status":200,"params":{"token":"..."}}
 */
public class AuthTokenParser {
    private int status;
    private AuthToken params;

    public int getStatus() {
        return status;
    }

    public AuthToken getParams() {
        return params;
    }
}
