/*
 * Base for business classes: it copies the current login address and session ID from SDKConstant
 * into fields.
 */
package com.hikvision.sdk.net.business;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.utils.SDKUtil;

/**
 * 业务基类：当前登录地址和会话
 */
public class BaseBusiness {

    protected String mLoginAddress;

    protected String mSessionId;

    /**
     * 取当前登录地址和sessionID，任一为空时返回true
     */
    protected boolean invalidSessionID() {
        // Copied on every call, so subclasses always work with the latest values; returns true
        // when either is empty.
        mLoginAddress = SDKConstant.LOGIN_ADDRESS;
        mSessionId = SDKConstant.SESSION_ID;
        return SDKUtil.isEmpty(mLoginAddress, mSessionId);
    }
}
