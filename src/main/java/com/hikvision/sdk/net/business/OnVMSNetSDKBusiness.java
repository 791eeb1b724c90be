/*
 * Both callbacks default to doing nothing, so subclasses override only the outcomes they need.
 */
package com.hikvision.sdk.net.business;

/**
 * VMSNetSDK业务返回接口
 */
public abstract class OnVMSNetSDKBusiness {
    public void onSuccess(Object result){};
    public void onFailure(){};
}
