/*
 * Drives live preview of one camera at a time. startLiveNet chains three asynchronous HTTP
 * requests: camera details, then device info, then a stream token. Each callback calls the next
 * step, and startRealLive finally builds an RTSP URL on the MAG server and hands it to the shared
 * PlayBackControl. The singleton keeps the current camera, device and token in fields, so PTZ,
 * preset and talk calls work only after a preview has filled them in. Capture, record, audio and
 * zoom delegate to the same PlayBackControl, while talk opens a second RTSP stream whose handle is
 * kept apart from the preview stream.
 */
package com.hikvision.sdk.net.business;

import android.view.SurfaceView;

import com.google.gson.Gson;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.consts.HttpConstants.HttpParams;
import com.hikvision.sdk.consts.HttpConstants.HttpPattern;
import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.consts.SDKConstant.LiveSDKConstant;
import com.hikvision.sdk.consts.SDKConstant.PlayBackSDKConstant;
import com.hikvision.sdk.data.TempData;
import com.hikvision.sdk.net.asynchttp.AsyncHttpExecute;
import com.hikvision.sdk.net.asynchttp.NetCallBack;
import com.hikvision.sdk.net.bean.AuthTokenParser;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.CameraInfoBody;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.DeviceInfo;
import com.hikvision.sdk.net.bean.DeviceInfoBody;
import com.hikvision.sdk.net.bean.LoginData;
import com.hikvision.sdk.net.bean.LogoutBody;
import com.hikvision.sdk.net.bean.MAGServer;
import com.hikvision.sdk.net.bean.PlayBackParams;
import com.hikvision.sdk.net.controlor.PlayBackControl;
import com.hikvision.sdk.utils.CNetSDKLog;
import com.hikvision.sdk.utils.SDKUtil;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * 预览：取流、抓图、录像、声音、电子放大、云台和对讲
 */
public class LiveBusiness extends BaseBusiness {

    /**
     * MAG命令：云台控制
     */
    private static final int JSON_CMD_PTZ = 1;

    /**
     * MAG命令：预置位控制
     */
    private static final int JSON_CMD_PRESET = 2;

    /**
     * 权限：视频预览
     */
    private static final int AUTHORITY_LIVE = 1;

    /**
     * Single shared instance, created lazily by getInstance; volatile so the double-checked
     * locking there publishes a fully built object to other threads.
     */
    private static volatile LiveBusiness mIns;

    /**
     * 预览流
     */
    private PlayBackControl mLiveControl = new PlayBackControl();

    /**
     * 当前预览的监控点及其设备
     */
    private CameraInfo mCameraInfo;

    /**
     * Device of the current camera; null when the device-info request failed or returned a non-200
     * status, in which case preview still starts with empty credentials and openTalk refuses.
     */
    private DeviceInfo mDeviceInfo;

    /**
     * Stream token from the last token request; any failure resets it to empty, so the RTSP URL
     * still carries a token= parameter with no value.
     */
    private String mToken = "";

    /**
     * 对讲流句柄
     */
    private int mTalkHandle = -1;

    /**
     * Private so the only instance comes from getInstance.
     */
    private LiveBusiness() {
    }

    public static LiveBusiness getInstance() {
        // The first check skips the lock once the instance exists.
        if (mIns == null) {
            synchronized (LiveBusiness.class) {
                // The second check inside the lock stops two threads that both saw null from
                // creating two instances.
                if (mIns == null) {
                    mIns = new LiveBusiness();
                }
            }
        }
        return mIns;
    }

    /**
     * 开启预览：监控点详情、设备信息、鉴权token，然后取流
     */
    public void startLiveNet(String cameraId, String sysCode, final SurfaceView surfaceView, final int streamType,
                             final OnVMSNetSDKBusiness onCallBack) {
        // Session and MAG server are checked before any request because every later step needs
        // them; a failure here calls onFailure synchronously on the caller's thread.
        if (invalidSessionID() || getMAG() == null) {
            CNetSDKLog.error("Live::startLiveNet()-->未登录或MAG信息为空");
            onCallBack.onFailure();
            return;
        }
        // The pattern gets the login address, and the query gets the session id, camera id and
        // system code.
        String url = String.format(HttpPattern.GET_CAMERA_INFO, mLoginAddress) + "?"
                + String.format(HttpParams.GET_CAMERA_INFO_PARAMS, mSessionId, cameraId, sysCode);
        AsyncHttpExecute.getIns().execute(url, new NetCallBack() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String msg) {
                CameraInfoBody result = SDKUtil.parseXML(msg, CameraInfoBody.class);
                // A missing body, a status other than 200 or missing params all end the chain
                // here, before device info or token are requested.
                if (result == null || result.getStatus() != 200 || result.getParams() == null) {
                    CNetSDKLog.error("Live::startLiveNet()-->监控点详情为空或状态码非200");
                    onCallBack.onFailure();
                    return;
                }
                // The user's capability on this camera must include live preview; otherwise
                // nothing further is requested.
                if (!SDKUtil.hasAuthority(result.getParams().getUserCapability(), AUTHORITY_LIVE)) {
                    CNetSDKLog.error("Live::startLiveNet()-->没有预览权限");
                    onCallBack.onFailure();
                    return;
                }
                // Stored before the next request because requestDeviceInfo reads the device id
                // from it, and startRealLive, sendPtz and openTalk use it later.
                mCameraInfo = result.getParams();
                requestDeviceInfo(surfaceView, streamType, onCallBack);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                onCallBack.onFailure();
                CNetSDKLog.error("Live::startLiveNet()-->网络连接失败:[status:" + statusCode + " msg:" + msg + "]");
            }
        });
    }

    /**
     * Second step: fetches the device behind mCameraInfo; both success and failure go on to
     * requestToken, so a missing device only means empty stream credentials.
     */
    private void requestDeviceInfo(final SurfaceView surfaceView, final int streamType,
                                   final OnVMSNetSDKBusiness onCallBack) {
        String url = String.format(HttpPattern.GET_DEVICE_INFO, mLoginAddress) + "?"
                + String.format(HttpParams.GET_DEVICE_INFO_PARAMS, mSessionId, mCameraInfo.getDeviceID());
        AsyncHttpExecute.getIns().execute(url, new NetCallBack() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String msg) {
                DeviceInfoBody result = SDKUtil.parseXML(msg, DeviceInfoBody.class);
                // A parse failure or non-200 status leaves mDeviceInfo null rather than stopping
                // the preview.
                mDeviceInfo = (result == null || result.getStatus() != 200) ? null : result.getParams();
                requestToken(surfaceView, streamType, onCallBack);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                mDeviceInfo = null;
                requestToken(surfaceView, streamType, onCallBack);
            }
        });
    }

    /**
     * Third step: posts the session id with mimeType json to get a stream token; every outcome
     * continues to startRealLive.
     */
    private void requestToken(final SurfaceView surfaceView, final int streamType,
                              final OnVMSNetSDKBusiness onCallBack) {
        RequestParams params = new RequestParams();
        params.put("sessionID", mSessionId);
        params.put("mimeType", "json");
        AsyncHttpExecute.getIns().execute(String.format(HttpPattern.GET_AUTHORITY_TOKEN, mLoginAddress), params,
                new NetCallBack() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String msg) {
                        AuthTokenParser result = null;
                        // A malformed body makes Gson throw; it is logged and treated as a missing
                        // token.
                        try {
                            result = new Gson().fromJson(msg, AuthTokenParser.class);
                        } catch (Exception e) {
                            CNetSDKLog.error("Live::requestToken()-->" + e.getMessage());
                        }
                        // The token is kept only if status is 200 and params and token are all
                        // present; otherwise it is empty.
                        mToken = (result == null || result.getStatus() != 200 || result.getParams() == null
                                || result.getParams().getToken() == null) ? "" : result.getParams().getToken();
                        startRealLive(surfaceView, streamType, onCallBack);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                        mToken = "";
                        startRealLive(surfaceView, streamType, onCallBack);
                    }
                });
    }

    /**
     * Final step: the MAG server is read again here, after the asynchronous requests, and a null
     * one fails the start.
     */
    private void startRealLive(SurfaceView surfaceView, int streamType, OnVMSNetSDKBusiness onCallBack) {
        MAGServer mag = getMAG();
        if (mag == null) {
            onCallBack.onFailure();
            return;
        }
        // Only MAIN_HING_STREAM picks the main stream name; every other streamType value falls
        // back to the sub stream.
        String stream = streamType == LiveSDKConstant.MAIN_HING_STREAM
                ? LiveSDKConstant.MAIN_STREAM_NAME : LiveSDKConstant.SUB_STREAM_NAME;
        boolean cascade = mCameraInfo.getCascadeFlag() == SDKConstant.CascadeFlag.CASCADE;
        String url = String.format("rtsp://%s:%d/%s://%s:%s?token=%s", mag.getMAGAddr(), mag.getMAGStreamSerPort(),
                cascade ? "ncg_realplay" : "realplay", cascade ? mCameraInfo.getGbSysCode() : mCameraInfo.getSysCode(),
                stream, mToken);
        // A preview already playing is closed first, so the single control holds only one stream
        // handle.
        if (mLiveControl.getPlayBackState() == PlayBackControl.PLAYBACK_PLAY) {
            mLiveControl.stopPlayBack();
        }
        PlayBackParams params = new PlayBackParams();
        params.surfaceView = surfaceView;
        params.url = url;
        // Device credentials go with the stream open; without device info both are empty strings.
        params.name = mDeviceInfo == null ? "" : mDeviceInfo.getUserName();
        params.passwrod = mDeviceInfo == null ? "" : mDeviceInfo.getPassword();
        // PlayBackControl reports back through onCallBack: onSuccess with the URL, or onFailure if
        // the stream cannot open.
        mLiveControl.startPlayBack(params, onCallBack);
    }

    /**
     * Returns false when nothing is playing, and true once the stream is closed.
     */
    public boolean stopLive() {
        return mLiveControl.stopPlayBack();
    }

    /**
     * Captures the playing stream into picPath/picName and maps the playback result code to its
     * live counterpart.
     */
    public int captureLive(String picPath, String picName) {
        return toLiveCode(mLiveControl.capture(picPath, picName), PlayBackSDKConstant.CAPTURE_SUCCESS,
                LiveSDKConstant.CAPTURE_SUCCESS, LiveSDKConstant.CAPTURE_FAILED);
    }

    /**
     * Same mapping as capture, with the record codes.
     */
    public int startLiveRecord(String recordPath, String recordName) {
        return toLiveCode(mLiveControl.startRecord(recordPath, recordName), PlayBackSDKConstant.RECORD_SUCCESS,
                LiveSDKConstant.RECORD_SUCCESS, LiveSDKConstant.RECORD_FAILED);
    }

    public void stopLiveRecord() {
        mLiveControl.stopRecord();
    }

    public boolean startLiveAudio() {
        return mLiveControl.startAudio();
    }

    public boolean stopLiveAudio() {
        return mLiveControl.stopAudio();
    }

    /**
     * Turns electronic zoom on or off; enabling needs both rectangles non-empty, and nothing
     * happens unless a stream is playing.
     */
    public boolean zoomLive(boolean startOrStop, CustomRect sRect, CustomRect dRect) {
        return mLiveControl.setDisplayRegion(startOrStop, sRect, dRect);
    }

    /**
     * 云台控制（START/STOP + 指令）
     */
    public void ptzCtrl(String action, int command, OnVMSNetSDKBusiness onCallBack) {
        // Plain PTZ sends no PresetIndex element, so the 0 passed here is ignored.
        sendPtz(false, action, command, 0, onCallBack);
    }

    /**
     * 预置位控制（设置、删除、调用）
     */
    public void ptzPresetCtrl(String action, int command, int presetIndex, OnVMSNetSDKBusiness onCallBack) {
        sendPtz(true, action, command, presetIndex, onCallBack);
    }

    /**
     * Builds a PtzControl XML body from the current camera's system code, action and command,
     * adding PresetIndex for preset calls, and sends it according to the SDK version. Needs a
     * preview to have set mCameraInfo; stopLive does not clear it, so the last previewed camera
     * stays the target.
     */
    private void sendPtz(boolean preset, String action, int command, int presetIndex,
                         final OnVMSNetSDKBusiness onCallBack) {
        MAGServer mag = getMAG();
        if (mCameraInfo == null || mag == null || invalidSessionID()) {
            CNetSDKLog.error("Live::sendPtz()-->未开启预览或未登录");
            onCallBack.onFailure();
            return;
        }
        StringBuilder xml = new StringBuilder("<PtzControl>");
        xml.append("<CameraIndexCode>").append(mCameraInfo.getSysCode()).append("</CameraIndexCode>");
        xml.append("<Action>").append(action).append("</Action>");
        xml.append("<Command>").append(command).append("</Command>");
        if (preset) {
            xml.append("<PresetIndex>").append(presetIndex).append("</PresetIndex>");
        }
        xml.append("</PtzControl>");
        // Tells the server which MAG command the XML carries: JSON_CMD_PRESET for preset calls,
        // JSON_CMD_PTZ otherwise.
        int jsonCmd = preset ? JSON_CMD_PRESET : JSON_CMD_PTZ;
        NetCallBack callBack = new NetCallBack() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String msg) {
                // The reply is parsed with the LogoutBody bean and only its status is read; 200
                // counts as success.
                LogoutBody result = SDKUtil.parseXML(msg, LogoutBody.class);
                if (result != null && result.getStatus() == 200) {
                    onCallBack.onSuccess(true);
                } else {
                    CNetSDKLog.error("Live::sendPtz()-->http返回为空或状态码非200");
                    onCallBack.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                onCallBack.onFailure();
                CNetSDKLog.error("Live::sendPtz()-->网络连接失败:[status:" + statusCode + " msg:" + msg + "]");
            }
        };
        try {
            // SDKConstant.VERSION is parsed as a double. Below PLATFORM_VERSION_2_6 the XML goes
            // straight to the MAG HTTP port; otherwise it goes to the login server wrapped as form
            // fields with a method name and the session id.
            if (Double.valueOf(SDKConstant.VERSION) < SDKConstant.PLATFORM_VERSION_2_6) {
                String url = String.format(preset ? HttpPattern.PTZ_NCG_URL : HttpPattern.PTZ_URL,
                        mag.getMAGAddr(), mag.getMAGHttpSerPort());
                AsyncHttpExecute.getIns().execute(VMSNetSDK.getApplication().getApplicationContext(), url, jsonCmd,
                        xml.toString(), callBack);
            } else {
                String url = String.format(preset ? HttpPattern.MSP_PTZ_NCG_URL : HttpPattern.MSP_PTZ_URL, mLoginAddress);
                RequestParams params = new RequestParams();
                params.add("param", AsyncHttpExecute.getIns().packageMagXml(jsonCmd, xml.toString()));
                params.add("method", preset ? "ncgPtz" : "ptz");
                params.add("sessionID", mSessionId);
                AsyncHttpExecute.getIns().execute(url, params, callBack);
            }
        } catch (Exception e) {
            // Reached when the version string does not parse or building the request throws, so
            // the caller still gets onFailure.
            CNetSDKLog.error("Live::sendPtz()-->http请求异常:[" + e.getMessage() + "]");
            onCallBack.onFailure();
        }
    }

    /**
     * 开启对讲：须在预览中，且设备有对讲能力和对讲通道
     */
    public void openTalk(OnVMSNetSDKBusiness onCallBack) {
        // Talk needs a playing preview, device info and a MAG server; otherwise it fails at once.
        MAGServer mag = getMAG();
        if (mLiveControl.getPlayBackState() != PlayBackControl.PLAYBACK_PLAY || mDeviceInfo == null || mag == null) {
            CNetSDKLog.error("Live::openTalk()-->未开启预览或设备信息为空");
            onCallBack.onFailure();
            return;
        }
        // The device must report the talk capability and at least one digital or analog voice
        // channel; for example 0 digital + 1 analog passes, while 0 + 0 fails.
        if (!SDKUtil.hasAuthority(mDeviceInfo.getUserCapability(), SDKConstant.Capability.DEVICE_TALK)
                || mDeviceInfo.getDigitVoiceChannelNum() + mDeviceInfo.getAnalogVoiceChannelNum() <= 0) {
            CNetSDKLog.error("Live::openTalk()-->设备不支持对讲");
            onCallBack.onFailure();
            return;
        }
        // Closes any earlier talk stream so only one talk handle is held.
        closeTalk();
        // The talk URL addresses the device index code and the camera's channel number, with the
        // same token as the preview.
        String url = String.format("rtsp://%s:%d/talk://%s:%d?token=%s", mag.getMAGAddr(), mag.getMAGStreamSerPort(),
                mDeviceInfo.getIndexCode(), mCameraInfo.getChannelNo(), mToken);
        // A negative handle means the stream did not open; the field then keeps that value, which
        // closeTalk treats as no stream.
        mTalkHandle = RtspClient.getInstance().openStream(url, mDeviceInfo.getUserName(), mDeviceInfo.getPassword());
        if (mTalkHandle < 0) {
            onCallBack.onFailure();
        } else {
            onCallBack.onSuccess(url);
        }
    }

    /**
     * Closes the talk stream if one is open and resets the handle to -1, so repeated calls do
     * nothing.
     */
    public void closeTalk() {
        if (mTalkHandle >= 0) {
            RtspClient.getInstance().close(mTalkHandle);
            mTalkHandle = -1;
        }
    }

    /**
     * MAG server from the stored login data; null before login or when login data has none.
     */
    private MAGServer getMAG() {
        LoginData loginData = TempData.getIns().getLoginData();
        return loginData == null ? null : loginData.getMAGServer();
    }

    /**
     * 回放的抓图/录像结果码换成预览的
     */
    private static int toLiveCode(int code, int playBackSuccess, int liveSuccess, int liveFailed) {
        // Example: PlayBackSDKConstant.CAPTURE_SUCCESS becomes LiveSDKConstant.CAPTURE_SUCCESS,
        // and the two SD card errors map across; any other code, including the playback failure
        // code, becomes liveFailed.
        if (code == playBackSuccess) {
            return liveSuccess;
        }
        if (code == PlayBackSDKConstant.SD_CARD_UN_USABLE) {
            return LiveSDKConstant.SD_CARD_UN_USABLE;
        }
        if (code == PlayBackSDKConstant.SD_CARD_SIZE_NOT_ENOUGH) {
            return LiveSDKConstant.SD_CARD_SIZE_NOT_ENOUGH;
        }
        return liveFailed;
    }
}
