/*
 * Process-wide singleton holding the current login data and login address, filled by setters and
 * read later.
 */
package com.hikvision.sdk.data;

import com.hikvision.sdk.net.bean.LoginData;

/**
 * 登录后的临时数据：登录信息和登录地址
 */
public class TempData {

    /**
     * volatile so the double-checked lock in getIns hands other threads a fully built instance.
     */
    private static volatile TempData mIns;

    private LoginData mLoginData;

    private String mLoginAddr;

    private TempData() {
    }

    /**
     * Built on first call; the second null check inside the lock stops two threads from creating
     * two instances.
     */
    public static TempData getIns() {
        if (mIns == null) {
            synchronized (TempData.class) {
                if (mIns == null) {
                    mIns = new TempData();
                }
            }
        }
        return mIns;
    }

    public LoginData getLoginData() {
        return mLoginData;
    }

    public void setLoginData(LoginData loginData) {
        mLoginData = loginData;
    }

    public String getLoginAddr() {
        return mLoginAddr;
    }

    public void setLoginAddr(String loginAddr) {
        mLoginAddr = loginAddr;
    }
}
