/*
 * Sends login and logout requests over asynchronous HTTP and reports each outcome through an
 * OnVMSNetSDKBusiness callback. A successful login stores the address and session ID in
 * SDKConstant and TempData. Logout sends the session held in fields inherited from BaseBusiness
 * and, on success, clears the SDKConstant values.
 */
package com.hikvision.sdk.net.business;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.data.TempData;
import com.hikvision.sdk.net.asynchttp.AsyncHttpExecute;
import com.hikvision.sdk.net.asynchttp.NetCallBack;
import com.hikvision.sdk.net.bean.LoginBody;
import com.hikvision.sdk.net.bean.LogoutBody;
import com.hikvision.sdk.utils.CNetSDKLog;
import com.hikvision.sdk.utils.SDKUtil;

import org.apache.http.Header;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginBusiness extends BaseBusiness {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile LoginBusiness mLoginBusiness;

    private LoginBusiness() {
    }

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * lock, stops two threads that both saw null from each creating an instance.
     */
    public static LoginBusiness getInstance() {
        if (mLoginBusiness == null) {
            synchronized (LoginBusiness.class) {
                if (mLoginBusiness == null) {
                    mLoginBusiness = new LoginBusiness();
                }
            }
        }
        return mLoginBusiness;
    }

    /**
     * String.valueOf turns null into the text null, so a null argument is sent as that word. UTF-8
     * is always supported in Java, so the unencoded fallback is not reached in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * 登录
     *
     * @param loginAddress       登录地址
     * @param username           登录用户名
     * @param password           登录密码
     * @param macAddress         登录设备的Mac地址
     * @param mOnCallBack VMSNetSDK的业务回调
     */
    public void login(final String loginAddress, final String username, String password, String macAddress,
                      final OnVMSNetSDKBusiness mOnCallBack) {
        // Only the md5Crypto hash of the password is put into the query, never the plain password.
        String curPassword = SDKUtil.md5Crypto(password);
        String curLoginAddress = SDKUtil.getLoginIp(loginAddress);
        // The request path uses loginAddress unchanged, while the loginAddr parameter carries the
        // value getLoginIp derives from it.
        String url = String.format("%s/msp/mobile/login", loginAddress);
        String params = String.format("username=%s&password=%s&mac=%s&loginAddr=%s", encodeParam(username),
                encodeParam(curPassword), encodeParam(macAddress), encodeParam(curLoginAddress));
        try {
            AsyncHttpExecute.getIns().execute(url + "?" + params, new NetCallBack() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    LoginBody loginData = SDKUtil.parseXML(response, LoginBody.class);
                    // A null parse result, a status other than 200 or missing params all count as
                    // failure, which keeps getSessionID from being called on null.
                    if (loginData != null && loginData.getStatus() == 200 && loginData.getParams() != null) {
                        // Global state is written before onSuccess runs, so code inside the
                        // callback can already rely on the new address and session ID.
                        SDKConstant.LOGIN_ADDRESS = loginAddress;
                        SDKConstant.SESSION_ID = loginData.getParams().getSessionID();
                        TempData.getIns().setLoginData(loginData.getParams());
                        TempData.getIns().setLoginAddr(loginAddress);
                        mOnCallBack.onSuccess(loginData.getParams());
                    } else {
                        mOnCallBack.onFailure();
                        CNetSDKLog.error("login()-->http返回为空或状态码非200");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mOnCallBack.onFailure();
                    CNetSDKLog.error(
                            "login()-->网络连接失败:[status:" + statusCode + " msg:" + responseString + "]");
                }
            });
        } catch (Exception e) {
            // This catches exceptions thrown while starting the request. Network errors arrive
            // through onFailure above instead.
            e.printStackTrace();
            CNetSDKLog.error("login()-->http请求异常:[" + e.getMessage() + "]");
            mOnCallBack.onFailure();
        }
    }

    /**
     * 登出
     *
     * @param mOnCallBack VMSNetSDK的业务回调
     */
    public void logout(final OnVMSNetSDKBusiness mOnCallBack) {
        // Without a stored address and session there is nothing to log out, so no request is sent
        // and the caller gets onFailure.
        if (invalidSessionID()) {
            CNetSDKLog.error("logout()-->请求mLoginAddress或mSessionId为空");
            mOnCallBack.onFailure();
            return;
        }
        String url = String.format("%s/msp/mobile/logout", mLoginAddress);
        // Unlike the login parameters, the session ID goes into the query without URL encoding.
        String params = String.format("sessionID=%s", mSessionId);
        try {
            AsyncHttpExecute.getIns().execute(url + "?" + params, new NetCallBack() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    LogoutBody loginData = SDKUtil.parseXML(response, LogoutBody.class);
                    if (loginData != null && 200 == loginData.getStatus()) {
                        // Only SDKConstant is reset to empty strings. TempData is not touched
                        // here, so the login data stored there stays.
                        SDKConstant.LOGIN_ADDRESS = "";
                        SDKConstant.SESSION_ID = "";
                        mOnCallBack.onSuccess(true);
                    } else {
                        CNetSDKLog.error("logout()-->http返回为空或状态码非200");
                        mOnCallBack.onFailure();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    mOnCallBack.onFailure();
                    CNetSDKLog.error(
                            "logout()-->网络连接失败:[status:" + statusCode + " msg:" + responseString + "]");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CNetSDKLog.error("logout()-->http请求异常:[" + e.getMessage() + "]");
            mOnCallBack.onFailure();
        }
    }
}
