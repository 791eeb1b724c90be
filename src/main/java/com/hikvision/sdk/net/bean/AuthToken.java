/*
 * Bean holding the token string of a token reply; read-only once filled.
 */
package com.hikvision.sdk.net.bean;

/**
 * 鉴权token（json）
 */
public class AuthToken {
    private String token;

    public String getToken() {
        return token;
    }
}
