package com.hikvision.sdk.net.asynchttp;

import com.loopj.android.http.TextHttpResponseHandler;

/**
 * http文本请求回调：onSuccess(int, Header[], String) / onFailure(int, Header[], String, Throwable)
 */
public abstract class NetCallBack extends TextHttpResponseHandler {
}
