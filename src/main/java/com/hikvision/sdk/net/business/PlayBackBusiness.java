/*
 * Drives playback of recorded video: it looks up a camera and its device login over the platform
 * HTTP API, queries recorded segments through the MAG server, and then builds an RTSP playback URL
 * and hands it to a PlayBackControl. The calls are meant to run in order: getCameraInfo caches the
 * camera and, through getDeviceInfo, the device account and password; queryRecordInfo lists
 * segments; startPlayBack fetches an auth token, builds the URL with getPlayBackUrl from the
 * cached camera, the token and the times, and then starts the stream. State is shared through
 * instance fields of the single instance, and each call overwrites them. The remaining public
 * methods forward straight to the PlayBackControl.
 */
package com.hikvision.sdk.net.business;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.hik.mcrsdk.rtsp.PlaybackInfo;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.data.TempData;
import com.hikvision.sdk.net.asynchttp.AsyncHttpExecute;
import com.hikvision.sdk.net.asynchttp.NetCallBack;
import com.hikvision.sdk.net.bean.AuthToken;
import com.hikvision.sdk.net.bean.AuthTokenParser;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.CameraInfoBody;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.DeviceInfo;
import com.hikvision.sdk.net.bean.DeviceInfoBody;
import com.hikvision.sdk.net.bean.LoginData;
import com.hikvision.sdk.net.bean.MAGServer;
import com.hikvision.sdk.net.bean.MagMessageNcgItem;
import com.hikvision.sdk.net.bean.MagMessageNcgParams;
import com.hikvision.sdk.net.bean.Message;
import com.hikvision.sdk.net.bean.PlayBackParams;
import com.hikvision.sdk.net.bean.RecordBody;
import com.hikvision.sdk.net.bean.RecordInfo;
import com.hikvision.sdk.net.bean.RecordSegment;
import com.hikvision.sdk.net.controlor.PlayBackControl;
import com.hikvision.sdk.utils.CNetSDKLog;
import com.hikvision.sdk.utils.SDKUtil;
import com.loopj.android.http.RequestParams;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;

/**
 * 回放
 */
@SuppressLint("DefaultLocale")
public class PlayBackBusiness extends BaseBusiness {
    /**
     * 鉴权token
     */
    private String mAuthorityToken = "";
    /**
     * 单例实例
     */
    private static volatile PlayBackBusiness mIns;
    /**
     * 回放对象
     */
    private PlayBackControl mPlayBackControl;
    /**
     * Parameter object reused by every startPlayBack call; its surface, start and end times,
     * account, password and url are overwritten each time before being passed to
     * PlayBackControl.startPlayBack.
     */
    public PlayBackParams mParamsObj;
    /**
     * 监控点详情
     */
    private CameraInfo mCameraInfo;
    /**
     * 设备登录账号
     */
    private String mDeviceAccount = "";
    /**
     * 设备登录密码
     */
    private String mDevicePassword = "";

    /**
     * Private, so the control and parameter objects are created once and live as long as the
     * singleton.
     */
    private PlayBackBusiness() {
        mPlayBackControl = new PlayBackControl();
        mParamsObj = new PlayBackParams();
    }

    /**
     * 单例
     */
    public static PlayBackBusiness getInstance() {
        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the volatile field lets other threads see a fully built instance.
        if (mIns == null) {
            synchronized (PlayBackBusiness.class) {
                if (mIns == null) {
                    mIns = new PlayBackBusiness();
                }
            }
        }
        return mIns;
    }

    /**
     * 获取监控点详情
     *
     * @param cameraId     监控点id
     * @param sysCode      监控点编号
     * @param mOnCallBack 回调监听（业务层）
     */
    public void getCameraInfo(String cameraId, String sysCode, final OnVMSNetSDKBusiness mOnCallBack) {
        // With no login address or session, the request is never sent and the caller gets
        // onFailure straight away.
        if (invalidSessionID()) {
            CNetSDKLog.error("Playback::getCameraInfo()-->请求mLoginAddress或mSessionId为空");
            mOnCallBack.onFailure();
            return;
        }
        try {
            String subUrl = "/msp/mobile/getCameraInfo";
            // The URL is the stored login address with the endpoint path appended, so the address
            // must not end in a slash or the path gets a double slash.
            String url = String.format("%s%s", mLoginAddress, subUrl);

            // The values are inserted by String.format without URL encoding, so they reach the
            // query string exactly as given.
            String params = String.format("sessionID=%s&cameraID=%s&sysCode=%s",
                    mSessionId, cameraId, sysCode);

            CNetSDKLog.info("Playback::getCameraInfo()-->url:" + url);

            AsyncHttpExecute.getIns().execute(url + "?" + params, new NetCallBack() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                    mOnCallBack.onFailure();
                    CNetSDKLog.error("Playback::getCameraInfo()-->网络连接失败:[status:" + statusCode + " msg:" + msg + "]");
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String msg) {

                    // The reply is XML. A body that cannot be parsed, a status other than 200 or a
                    // missing params element all end in onFailure, and the cached camera is left
                    // unchanged.
                    CameraInfoBody result = SDKUtil.parseXML(msg, CameraInfoBody.class);
                    if (result == null || result.getStatus() != 200 || result.getParams() == null) {
                        CNetSDKLog.error("Playback::getCameraInfo()-->http返回为空或状态码非200");
                        mOnCallBack.onFailure();
                        return;
                    }
                    // The camera details are cached for getPlayBackUrl. The caller is told of
                    // success only once the device credentials have been fetched.
                    mCameraInfo = result.getParams();
                    // The device lookup uses the deviceID of the camera just cached, and it
                    // receives the caller's callback so that it can report the result.
                    getDeviceInfo(mCameraInfo.getDeviceID(), mOnCallBack);
                }
            });
        } catch (Exception e) {
            // An exception while sending also ends in onFailure, so the caller gets one answer on
            // each path.
            CNetSDKLog.error("Playback::getCameraInfo()-->http请求异常:[" + e.getMessage() + "]");
            mOnCallBack.onFailure();
        }

    }

    /**
     * 获取设备登录账号密码
     *
     * @param deviceId 设备id
     * @param onCallBack getCameraInfo的回调，取到账号密码后才回答
     */
    private void getDeviceInfo(String deviceId, final OnVMSNetSDKBusiness onCallBack) {
        // Every outcome of this method calls onSuccess with the cached camera. A failure only
        // resets the account and password to empty strings, so playback can still be attempted
        // without device credentials.
        if (invalidSessionID()) {
            CNetSDKLog.error("Playback::getDeviceInfo()-->请求mLoginAddress或mSessionId为空");
            mDeviceAccount = "";
            mDevicePassword = "";
            onCallBack.onSuccess(mCameraInfo);
            return;
        }
        // An empty device id skips the request and leaves the credentials empty.
        if (SDKUtil.isEmpty(deviceId)) {
            mDeviceAccount = "";
            mDevicePassword = "";
            onCallBack.onSuccess(mCameraInfo);
            return;
        }
        try {
            String subUrl = "/msp/mobile/getDeviceInfo";
            String url = String.format("%s%s", mLoginAddress, subUrl);

            String params = String.format("sessionID=%s&deviceID=%s", mSessionId, deviceId);

            CNetSDKLog.info("Playback::getDeviceInfo()-->url:" + url);

            AsyncHttpExecute.getIns().execute(url + "?" + params, new NetCallBack() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                    mDeviceAccount = "";
                    mDevicePassword = "";
                    CNetSDKLog.error("Playback::getDeviceInfo()-->网络连接失败:[status:" + statusCode + " msg:" + msg + "]");
                    onCallBack.onSuccess(mCameraInfo);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String msg) {
                    DeviceInfoBody result = SDKUtil.parseXML(msg, DeviceInfoBody.class);
                    if (result == null || result.getParams() == null || result.getStatus() != 200) {
                        CNetSDKLog.error("Playback::getDeviceInfo()-->http返回为空或状态码非200");
                        mDeviceAccount = "";
                        mDevicePassword = "";
                        onCallBack.onSuccess(mCameraInfo);
                        return;
                    }
                    DeviceInfo resultInfo = result.getParams();
                    String account = resultInfo.getUserName();
                    // Both an empty value and the literal text "NULLnull" count as no account. The
                    // password gets the same treatment below.
                    if (SDKUtil.isEmptyString(account) || account.equals("NULLnull")) {
                        account = "";
                    }
                    mDeviceAccount = account;
                    String password = resultInfo.getPassword();
                    if (SDKUtil.isEmptyString(password) || password.equals("NULLnull")) {
                        password = "";
                    }
                    mDevicePassword = password;
                    // Success is reported only after both credential fields are set, which
                    // startPlayBack relies on when it copies them.
                    onCallBack.onSuccess(mCameraInfo);
                }
            });
        } catch (Exception e) {
            CNetSDKLog.error("Playback::getDeviceInfo()-->http请求异常:[" + e.getMessage() + "]");
            mDeviceAccount = "";
            mDevicePassword = "";
            onCallBack.onSuccess(mCameraInfo);
        }
    }

    /**
     * 查询录像信息接口
     * <p/>
     * （支持开启级联监控点和原监控点通用查询）
     *
     * @param version        平台版本
     * @param cameraInfo     监控点详情
     * @param start          起始时间
     * @param stop           结束时间
     * @param recTypeEffects 存储类型
     * @param guid           guid
     * @param onCallBack     业务层回调
     */
    public void queryRecordInfo(double version, CameraInfo cameraInfo, Calendar start, Calendar stop, final int recTypeEffects, String guid, final OnVMSNetSDKBusiness onCallBack) {
        // 获取MAG信息
        LoginData loginData = TempData.getIns().getLoginData();
        // Requires login data, a camera and a MAG server. If any of them is missing, onFailure is
        // called and no request is sent.
        if (loginData == null) {
            CNetSDKLog.error("Playback::queryRecordInfo()-->登录信息为空");
            onCallBack.onFailure();
            return;
        }
        if (cameraInfo == null) {
            CNetSDKLog.error("Playback::queryRecordInfo()-->监控点详情为空");
            onCallBack.onFailure();
            return;
        }
        final MAGServer magServer = loginData.getMAGServer();
        if (magServer == null) {
            CNetSDKLog.error("Playback::queryRecordInfo() -->MAG信息为空");
            onCallBack.onFailure();
            return;
        }

        StringBuilder stringBuffer = new StringBuilder();
        // A cascade flag of 0 builds the VRM query, keyed by sysCode. Any other flag builds the
        // NCG query, keyed by the GB code.
        if (cameraInfo.getCascadeFlag() == 0) {
            // 查询条件
            stringBuffer.append("<QueryCondition>");
            stringBuffer.append("<cameraindexcode>").append(cameraInfo.getSysCode()).append("</cameraindexcode>");
            stringBuffer.append("<Guid>").append(guid).append("</Guid>");
            // StorageType is sent one lower than recTypeEffects, so recTypeEffects 1 is sent as 0
            // and 4 is sent as 3.
            stringBuffer.append("<StorageType>").append(recTypeEffects - 1).append("</StorageType>");
            // Storage type 4 sends epoch seconds rather than formatted time. The zone is set on a
            // copy of start, which does not change getTimeInMillis; stop is left in
            // its own zone.
            if (recTypeEffects == 4) {
                Calendar startCopy = (Calendar) start.clone();
                startCopy.setTimeZone(TimeZone.getTimeZone("Atlantic/Azores"));
                stringBuffer.append("<BeginTime>").append(startCopy.getTimeInMillis() / 1000).append("</BeginTime>");
                stringBuffer.append("<EndTime>").append(stop.getTimeInMillis() / 1000).append("</EndTime>");
            } else {
                // Every other storage type sends both times in the format produced by
                // SDKUtil.convertTimeCalendar.
                stringBuffer.append("<BeginTime>").append(SDKUtil.convertTimeCalendar(start)).append("</BeginTime>");
                stringBuffer.append("<EndTime>").append(SDKUtil.convertTimeCalendar(stop)).append("</EndTime>");
            }
            // 录像类型列表
            int iRecTypes[] = new int[]{1, 2, 4, 0x10};
            if (iRecTypes != null && iRecTypes.length > 0) {
                stringBuffer.append("<RecTypes>");
                for (int i : iRecTypes) {
                    stringBuffer.append("<RecType>").append(i).append("</RecType>");
                }
                stringBuffer.append("</RecTypes>");
            }
            stringBuffer.append("</QueryCondition>");
        } else {
            // RecordPos takes recTypeEffects unchanged except for 4, which becomes 6; for example
            // 2 stays 2.
            int recordPos = recTypeEffects;
            if (recordPos == 4) {
                recordPos = 6;
            }
            stringBuffer.append("<QueryCondition>");
            stringBuffer.append("<CameraIndexcode>").append(cameraInfo.getGbSysCode()).append("</CameraIndexcode>");
            // The NCG query uses the convertTimeTZ format for both times and asks only for result
            // indexes 1 to 10.
            stringBuffer.append("<BeginTime>").append(SDKUtil.convertTimeTZ(start)).append("</BeginTime>");
            stringBuffer.append("<EndTime>").append(SDKUtil.convertTimeTZ(stop)).append("</EndTime>");
            stringBuffer.append("<RecordPos>").append(recordPos).append("</RecordPos>");
            stringBuffer.append("<RecordType>23</RecordType>");
            stringBuffer.append("<FromIndex>1</FromIndex>");
            stringBuffer.append("<ToIndex>10</ToIndex>");
            stringBuffer.append("</QueryCondition>");
        }

        NetCallBack netCallback = new NetCallBack() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                onCallBack.onFailure();
                CNetSDKLog.error("Playback::queryRecordInfo()-->网络连接失败:[status:" + statusCode + " msg:" + msg + "]");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String msg) {
                // Only the text from the <Params> tag up to, but not including, </Params> is
                // handed to the parser. The check fails when either tag is missing (index -1),
                // when the reply starts with <Params> (index 0), or when the closing tag comes
                // first.
                int beginIndex = msg.indexOf("<Params>");
                int endIndex = msg.indexOf("</Params>");
                if (beginIndex > 0 && beginIndex < endIndex) {
                    msg = msg.substring(beginIndex, endIndex);
                    if (cameraInfo.getCascadeFlag() == 0) {
                        // 解析 msg
                        RecordBody recordBody = (RecordBody) AsyncHttpExecute.getIns().parser(msg, RecordBody.class);
                        if (recordBody == null) {
                            onCallBack.onFailure();
                        } else if (recordBody.getBComplete() == 0) {
                            // 拉取网络数据未成功返回假
                            onCallBack.onFailure();
                        } else {
                            // When the query completes but has no result, onFailure is called.
                            if (recordBody.getQueryResult() != null) {
                                onCallBack.onSuccess(recordBody.getQueryResult());
                            } else {
                                onCallBack.onFailure();
                            }
                        }
                    } else {
                        // Cascaded replies are parsed as NCG messages and converted into the same
                        // RecordInfo shape that the VRM branch returns.
                        MagMessageNcgParams parser = (MagMessageNcgParams) AsyncHttpExecute.getIns().parser(msg, MagMessageNcgParams.class);
                        if (parser == null) {
                            onCallBack.onFailure();
                        } else if (parser.getBComplete() == 0) {
                            onCallBack.onFailure();
                        } else {
                            List<Message> messages = parser.getMessages();
                            if (messages == null || messages.size() == 0) {
                                onCallBack.onFailure();
                            } else {
                                RecordInfo mRecordInfo = new RecordInfo();
                                LinkedList<RecordSegment> mRecordSegment = new LinkedList<RecordSegment>();
                                // Each message adds one segment taken from its pack, file, file
                                // list and item chain, copying the begin time, end time and record
                                // type; segments keep the order of the messages.
                                for (Message item : messages) {
                                    MagMessageNcgItem item2 = item.getPack().getFile().getFileInfolist().getItem();
                                    RecordSegment mRecordSegment2 = new RecordSegment();
                                    mRecordSegment2.setBeginTime(item2.getBeginTime());
                                    mRecordSegment2.setEndTime(item2.getEndTime());
                                    mRecordSegment2.setRecordType(item2.getRecordType());
                                    mRecordSegment.add(mRecordSegment2);
                                }
                                // The caller gets a RecordInfo whose segment list holds one
                                // segment per message.
                                mRecordInfo.setSegmentList(mRecordSegment);
                                onCallBack.onSuccess(mRecordInfo);
                            }
                        }
                    }
                } else {
                    onCallBack.onFailure();
                }
            }
        };
        // The MAG command is 10 when the cascade flag is 1 and 13 otherwise. A flag other than 0
        // or 1 therefore sends the NCG query with command 13.
        int jsonCmd;
        if (1 == cameraInfo.getCascadeFlag()) {
            jsonCmd = 10;
        } else {
            jsonCmd = 13;
        }
        // Below platform version 2.6 the query goes straight to the MAG HTTP port; for example,
        // version 2.5 uses the MAG host. From 2.6 on it goes through the login address, with the
        // query wrapped by packageMagXml and sent in the param field together with a method name.
        if (version < 2.6) {
            String subUrl = "";
            if (cameraInfo.getCascadeFlag() == 0) {
                subUrl = "http://%s:%d/mag/queryVrmRecording";
            } else {
                subUrl = "http://%s:%d/mag/queryNcgRecording";
            }
            String url = String.format(subUrl, magServer.getMAGAddr(), magServer.getMAGHttpSerPort());
            // The log line joins the XML to the URL for reading only; the XML is actually sent as
            // the request body.
            CNetSDKLog.info("Playback::queryRecordInfo()-->url" + url + "?" + stringBuffer.toString());
            try {
                AsyncHttpExecute.getIns().execute(VMSNetSDK.getApplication().getApplicationContext(), url, jsonCmd, stringBuffer.toString(), netCallback);
            } catch (Exception e) {
                CNetSDKLog.error("Playback::queryRecordInfo()-->http请求异常:[" + e.getMessage() + "]");
                onCallBack.onFailure();
            }
        } else {
            String subUrl = "";
            if (cameraInfo.getCascadeFlag() == 0) {
                subUrl = "/msp/mobile/mag/queryVrmRecording";
            } else {
                subUrl = "/msp/mobile/mag/queryNcgRecording";
            }
            // The URL is built from the login address held in TempData, not from this class's
            // mLoginAddress.
            String url = String.format("%s%s", TempData.getIns().getLoginAddr(), subUrl);
            RequestParams params = new RequestParams();
            String tmpParams = AsyncHttpExecute.getIns().packageMagXml(jsonCmd, stringBuffer.toString());
            params.add("param", tmpParams);
            params.add("method", cameraInfo.getCascadeFlag() == 0 ? "queryVrmRecording" : "queryNcgRecording");
            CNetSDKLog.info("Playback::queryRecordInfo()-->url" + url + "?" + stringBuffer.toString());
            try {
                AsyncHttpExecute.getIns().execute(url, params, netCallback);
            } catch (Exception e) {
                CNetSDKLog.error("Playback::queryRecordInfo()-->http请求异常:[" + e.getMessage() + "]");
                onCallBack.onFailure();
            }
        }
    }

    /**
     * 开启回放
     *
     * @param surfaceView          回放窗体
     * @param segmentListPlayUrl 回放片段的播放地址
     * @param beginTime            回放开始时间
     * @param endTime              回放结束时间
     * @param onCallBack          结果回调
     */
    public void startPlayBack(SurfaceView surfaceView, final String segmentListPlayUrl, final Calendar beginTime, final Calendar endTime, final OnVMSNetSDKBusiness onCallBack) {
        // The device account and password are copied now; getCameraInfo answers only after
        // getDeviceInfo has set them.
        mParamsObj.surfaceView = surfaceView;
        // Both times are converted by SDKUtil.calendarToABS for the player, while the URL built
        // later uses convertTimeTZ text for the same instants.
        mParamsObj.startTime = SDKUtil.calendarToABS(beginTime);
        mParamsObj.endTime = SDKUtil.calendarToABS(endTime);
        mParamsObj.name = mDeviceAccount;
        mParamsObj.passwrod = mDevicePassword;

        // Without a session, no token is requested; the URL is built with an empty token and
        // playback starts anyway.
        if (invalidSessionID()) {
            CNetSDKLog.error("Playback::getAuthorityToken()-->请求mLoginAddress或mSessionId为空");
            mAuthorityToken = "";
            mParamsObj.url = getPlayBackUrl(mCameraInfo, segmentListPlayUrl, beginTime, endTime);
            startRealPlayBack(onCallBack);
            return;
        }

        // Each path of the token request, whether success, bad reply, network failure or
        // exception, ends by building the URL and calling startRealPlayBack, so the caller always
        // gets its answer from there.
        try {
            String url = String.format("%s/msp/mobile/getAuthToken", mLoginAddress);
            CNetSDKLog.info("Playback::getAuthorityToken()-->url:" + url);

            RequestParams params = new RequestParams();
            params.put("sessionID", mSessionId);
            // mimeType json asks for a JSON reply, which is why Gson parses this response while
            // the other endpoints return XML.
            params.put("mimeType", "json");

            AsyncHttpExecute.getIns().execute(url, params, new NetCallBack() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String msg) {
                    Gson gson = new Gson();
                    AuthTokenParser result = gson.fromJson(msg, AuthTokenParser.class);
                    // A bad reply or an empty token leaves mAuthorityToken empty, and the URL then
                    // carries an empty token parameter.
                    if (result == null || result.getParams() == null || result.getStatus() != 200) {
                        CNetSDKLog.error("Playback::getAuthorityToken()-->http返回为空或状态码非200");
                        mAuthorityToken = "";
                    } else {
                        AuthToken tempParam = result.getParams();
                        String token = tempParam.getToken();
                        if (token == null || token.length() <= 0) {
                            mAuthorityToken = "";
                        } else {
                            mAuthorityToken = token;
                        }
                    }
                    // getPlayBackUrl can return an empty string or null here, and that value is
                    // passed on to the player unchanged.
                    mParamsObj.url = getPlayBackUrl(mCameraInfo, segmentListPlayUrl, beginTime, endTime);
                    startRealPlayBack(onCallBack);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String msg, Throwable e) {
                    mAuthorityToken = "";
                    mParamsObj.url = getPlayBackUrl(mCameraInfo, segmentListPlayUrl, beginTime, endTime);
                    startRealPlayBack(onCallBack);
                    CNetSDKLog.error("Playback::getAuthorityToken()-->网络连接失败:[status:" + statusCode + " msg:" + msg + "]");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            CNetSDKLog.error("Playback::getAuthorityToken()-->http请求异常:[" + e.getMessage() + "]");
            mAuthorityToken = "";
            mParamsObj.url = getPlayBackUrl(mCameraInfo, segmentListPlayUrl, beginTime, endTime);
            startRealPlayBack(onCallBack);
        }
    }

    /**
     * 开始拉流
     */
    private void startRealPlayBack(OnVMSNetSDKBusiness onCallBack) {
        // A stream that is already playing is stopped first, so a second startPlayBack replaces
        // the current stream.
        if (mPlayBackControl.getPlayBackState() == PlayBackControl.PLAYBACK_PLAY) {
            mPlayBackControl.stopPlayBack();
        }
        // Playback starts only from the INIT state. Any other state after the stop step reports
        // onFailure, and the new parameters are not used.
        if (mPlayBackControl.getPlayBackState() == PlayBackControl.PLAYBACK_INIT) {
            mPlayBackControl.startPlayBack(mParamsObj, onCallBack);
        } else {
            onCallBack.onFailure();
            CNetSDKLog.error("Playback::startRealPlayBack()-->非初始化状态无法开启播放库");
        }
    }

    /**
     * 获取录像回放URL
     *
     * @param monitorPoint  监控点详情
     * @param urlParam      回放片段的播放地址
     * @param playBackStart 回放开始时间
     * @param playBackStop  回放结束时间
     */
    private String getPlayBackUrl(CameraInfo monitorPoint, String urlParam, Calendar playBackStart, Calendar playBackStop) {
        // Returns an empty string when the camera, login data or MAG server is missing, or when
        // the segment URL for a non-cascaded camera is empty. It returns null when RtspClient
        // generates an empty URI.
        if (monitorPoint == null) {
            CNetSDKLog.error("Playback::getPlayBackUrl()-->监控点详情为空");
            return "";
        }

        String rtspUri = "";
        LoginData loginData = TempData.getIns().getLoginData();
        if (loginData == null) {
            CNetSDKLog.error("Playback::getPlayBackUrl()-->登录信息为空");
            return "";
        }
        MAGServer magServer = loginData.getMAGServer();
        if (magServer == null) {
            CNetSDKLog.error("Playback::getPlayBackUrl() -->MAG信息为空");
            return "";
        }

        if (monitorPoint.getCascadeFlag() == 0) {
            if (urlParam == null || urlParam.length() <= 0) {
                CNetSDKLog.error("Playback::getPlayBackUrl()-->url为空");
                return "";
            }
            // For a cascade flag of 0, RtspClient builds the base URI from the MAG address, the
            // stream port and the segment URL from the record query.
            PlaybackInfo playbackInfo = new PlaybackInfo();
            playbackInfo.setMagIp(magServer.getMAGAddr());
            playbackInfo.setMagPort(magServer.getMAGStreamSerPort());
            playbackInfo.setPlaybackUrl(urlParam);

            String tempRtspUri = RtspClient.getInstance().generatePlaybackUrl(playbackInfo);

            if (TextUtils.isEmpty(tempRtspUri)) {
                return null;
            }
            // The separator depends on the generated URI: if it already has a "?", begin, end and
            // token are appended with "&"; otherwise the first one starts with "?". The token
            // value is left empty when none was obtained.
            String markStr = tempRtspUri.contains("?") ? "%s&begin=%s&end=%s" : "%s?begin=%s&end=%s";
            markStr += "&token=";
            markStr += SDKUtil.isEmptyString(mAuthorityToken) ? "" : mAuthorityToken;

            // The three placeholders take the base URI and the start and end times in
            // convertTimeTZ format.
            rtspUri = String.format(markStr, tempRtspUri,
                    SDKUtil.convertTimeTZ(playBackStart), SDKUtil.convertTimeTZ(playBackStop));
        } else {
            // Cascaded cameras use a fixed ncg_playback template filled with the MAG address, the
            // stream port as text, the GB code and both times, with recordPos 0 and recordType 23
            // always set.
            String str = "rtsp://%s:%s/ncg_playback://%s:%s:%s:1?token=";
            str += SDKUtil.isEmptyString(mAuthorityToken) ? "" : mAuthorityToken;
            str += "&recordPos=0&recordType=23";

            rtspUri = String.format(
                    str,
                    magServer.getMAGAddr(), magServer.getMAGStreamSerPort() + "",
                    monitorPoint.getGbSysCode(),
                    SDKUtil.convertTimeTZ(playBackStart), SDKUtil.convertTimeTZ(playBackStop));
        }

        // When none of the early returns fires, the result is a non-empty RTSP URI.
        return rtspUri;
    }

    /**
     * 暂停播放
     */
    public boolean pausePlayBack() {
        // Pause, resume and stop return PlayBackControl's own result, so false means the control
        // refused the change of state.
        return mPlayBackControl.pausePlayBack();
    }

    /**
     * 恢复播放
     */
    public boolean resumePlayBack() {
        return mPlayBackControl.resumePlayBack();
    }

    /**
     * 停止回放
     */
    public boolean stopPlayBack() {
        // Stopping here goes through the same control that startRealPlayBack checks, so a later
        // startPlayBack sees the state this call leaves behind.
        return mPlayBackControl.stopPlayBack();
    }

    /**
     * 截图
     *
     * @param picDir  图片保存的路径
     * @param picName 图片的名字
     */
    public int capture(String picDir, String picName) {
        // The image is saved to the given directory and name. The int result is the control's own
        // code and is passed back unchanged.
        return mPlayBackControl.capture(picDir, picName);
    }

    /**
     * 开始录像
     *
     * @param videoDir  the folder to save record file
     * @param videoName the name of record file
     */
    public int startRecord(String videoDir, String videoName) {
        // Recording writes the stream being played to the given folder and file name. The int
        // result comes from the control.
        return mPlayBackControl.startRecord(videoDir, videoName);
    }

    /**
     * 停止录像
     */
    public void stopRecord() {
        // Nothing is returned, so the caller has no result from stopping a recording.
        mPlayBackControl.stopRecord();
    }

    /**
     * 开启音频
     */
    public boolean startAudio() {
        // Audio on and off are forwarded to the control, which decides whether the change
        // succeeds.
        return mPlayBackControl.startAudio();
    }

    /**
     * 停止音频
     */
    public boolean stopAudio() {
        return mPlayBackControl.stopAudio();
    }

    /**
     * 回放缩放
     *
     * @param enable  是否启用区域显示
     * @param startPt 原始区域
     * @param endPt   当前区域
     */
    public boolean zoomPlayBack(boolean enable, CustomRect startPt, CustomRect endPt) {
        // Region display uses the original and the current rectangle. Passing enable false goes
        // through the same call, and the outcome is decided by the control.
        return mPlayBackControl.setDisplayRegion(enable, startPt, endPt);
    }

    /**
     * 获取OSD时间
     */
    public long getOSDTime() {
        // The OSD time comes from the control as a long, in whatever units it reports.
        return mPlayBackControl.getOSDTime();
    }

}
