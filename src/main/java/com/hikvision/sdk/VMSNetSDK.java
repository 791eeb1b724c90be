package com.hikvision.sdk;

import android.app.Application;
import android.view.SurfaceView;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.net.business.LiveBusiness;
import com.hikvision.sdk.net.business.LoginBusiness;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;
import com.hikvision.sdk.net.business.PlayBackBusiness;
import com.hikvision.sdk.net.business.ResourceBusiness;

import java.util.Calendar;

/**
 * VMS网络平台SDK对外接口,单例
 */
public class VMSNetSDK {

    /**
     * 单例对象VMSNetSDK
     */
    private static VMSNetSDK mVMSNetSDK = null;

    /**
     * context的application对象
     */
    private static Application APPLICATION;

    /**
     * 获取单例对象VMSNetSDK
     *
     * @return mVMSNetSDK For single instance!
     */
    public static VMSNetSDK getInstance() {
        // The unsynchronized first check skips locking once the instance exists. Because the field
        // is not volatile, only the locked second check guarantees that a single instance is ever
        // built.
        if (null == mVMSNetSDK) {
            synchronized (VMSNetSDK.class) {
                if (null == mVMSNetSDK) {
                    mVMSNetSDK = new VMSNetSDK();
                }
            }
        }
        // Any thread that gets here sees a non-null instance, because the locked branch assigns it
        // before the lock is released.
        return mVMSNetSDK;
    }

    /**
     * 初始化环境
     *
     * @param application
     *            android application实例对象
     */
    public static void init(Application application) {

        // This is a static field, so a later call overwrites the earlier application. Nothing here
        // checks for null, and it does not depend on getInstance having been called.
        APPLICATION = application;
    }

    /**
     * This returns null until init has run.
     */
    public static Application getApplication() {
        return APPLICATION;
    }

    /**
     * 私有化构造方法
     *
     */
    private VMSNetSDK() {};

    /**
     * VMS平台登录
     *
     * @param loginAddr 平台登录地址
     * @param userName 用户名
     * @param pwd 密码
     * @param macAddr mac地址
     * @param onVMSNetSDKBusiness 平台登陆回调
     */
    public void Login(String loginAddr, String userName, String pwd, String macAddr, OnVMSNetSDKBusiness onVMSNetSDKBusiness) {
        // Every call goes to the LoginBusiness singleton, so this facade holds no login state of
        // its own.
        LoginBusiness.getInstance().login(loginAddr, userName, pwd, macAddr, onVMSNetSDKBusiness);
    }

    /**
     * VMS平台登出
     *
     * @param onVMSNetSDKBusiness 平台登出回调
     */
    public void Logout( OnVMSNetSDKBusiness onVMSNetSDKBusiness) {
        LoginBusiness.getInstance().logout(onVMSNetSDKBusiness);
    }

    /**
     * 根据子系统类型获取子系统下的资源树
     *
     * @param  curPage  第几页
     * @param  sysType  子系统类型
     * @param  pageSize 每页多少条
     * @param onVMSNetSDKBusiness 结果回调
     */
    public void getRootCtrlCenterInfo(int curPage, int sysType, int pageSize, OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        ResourceBusiness.getInstance().getRootCtrlCenterInfo(curPage, sysType, pageSize, onVMSNetSDKBusiness);
    }

    /**
     * 获取子系统下级目录摄像机列表
     *
     * @param  curPage  第几页
     * @param  pageSize 每页多少条
     * @param  sysType  子系统类型
     * @param  parentNodeType 父节点类型
     * @param  pId 父节点编号
     * @param onVMSNetSDKBusiness 结果回调
     */
    public void getSubResourceList(int curPage,
                                int pageSize,
                                int sysType,
                                int parentNodeType,
                                String pId,
                                OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        ResourceBusiness.getInstance().getSubResourceList(curPage, pageSize, sysType, parentNodeType, pId, onVMSNetSDKBusiness);
    }

    /**
     * 判断是否有预览权限
     *
     * @param camera 需要判断的摄像机
     * @return true有权限 false没有权限
     */
    public boolean checkLivePermission(SubResourceNodeBean camera){
        // The check is delegated with the node as given. What a null node does depends on
        // ResourceBusiness.
        return ResourceBusiness.getInstance().isHasLivePermission(camera);
    }

    /**
     * 判断是否有回放权限
     *
     * @param camera 需要判断的摄像机
     * @return true有权限 false没有权限
     */
    public boolean checkPlayBackPermission(SubResourceNodeBean camera){
        return ResourceBusiness.getInstance().isHasPlayBackPermission(camera);
    }
    /**
     * 开始视频播放
     */
    public void startLiveOpt( String cameraId, String sysCode, SurfaceView surface, int streamType,
        OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        // Live operations go through one LiveBusiness singleton, so the stop, capture, record,
        // audio and zoom calls below act on whatever live session it currently holds.
        LiveBusiness.getInstance().startLiveNet( cameraId, sysCode,  surface,  streamType,  onVMSNetSDKBusiness);
    }

    /**
     *停止视频播放
     */
    public boolean stopLiveOpt(){
        return LiveBusiness.getInstance().stopLive();
    }

    /**
     * 视频预览时抓图
     *
     * @param picPath 抓图保存路径
     * @param picName 抓图名称
     * @return 抓图结果
     */
    public int captureLiveOpt(String picPath, String picName){
        // The int result is passed through unchanged. LiveSDKConstant.CAPTURE_SUCCESS and
        // CAPTURE_FAILED name the capture codes for live view.
        return LiveBusiness.getInstance().captureLive(picPath, picName);
    }

    /**
     * 预览时开启录像
     *
     * @param recordPath 录像存放路径
     * @param recordName 录像文件名称
     * @return 开启录像结果
     */
    public int startLiveRecordOpt(String recordPath, String recordName){
        // LiveSDKConstant.RECORD_SUCCESS and RECORD_FAILED name the record codes for live view.
        // They differ from the playback codes.
        return LiveBusiness.getInstance().startLiveRecord(recordPath,recordName);
    }

    /**
     * 预览时关闭录像
     *
     */
    public void stopLiveRecordOpt(){
        LiveBusiness.getInstance().stopLiveRecord();
    }

    /**
     * 开始视频播放语音
     */
    public boolean startLiveAudioOpt(){
        return LiveBusiness.getInstance().startLiveAudio();
    }

    /**
     *停止视频语音播放
     */
    public boolean stopLiveAudioOpt(){
        return LiveBusiness.getInstance().stopLiveAudio();
    }

    /**
     *开始监控点视频窗口电子放大操作
     */
    public boolean zoomLiveOpt(boolean startOrStop,CustomRect sRect, CustomRect dRect){
        return LiveBusiness.getInstance().zoomLive(startOrStop,sRect, dRect);
    }

    /**
     * 发送云台控制指令
     *
     * @param isNormal 是否是普通云台控制，true:是，false：预置位控制
     * @param action 行为
     * @param command 云台指令
     * @param presetIndex 预置位序号
     * @param onVMSNetSDKBusiness 失败后执行结果返回接口回调对象
     */
    public void sendPTZCtrlCommand(boolean isNormal, String action, int command, int presetIndex,
            OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        // When isNormal is true, presetIndex is ignored and only action and command are sent.
        if(isNormal){
            LiveBusiness.getInstance().ptzCtrl(action, command, onVMSNetSDKBusiness);
            return;
        }
         // The preset path receives command together with presetIndex, for example
         // CUSTOM_CMD_GOTO_PRESET (39) with the index of the target preset.
         LiveBusiness.getInstance().ptzPresetCtrl(action, command, presetIndex, onVMSNetSDKBusiness);
    }

    /**
     * 打开视频语音对讲
     */
    public void openLiveTalkOpt(OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        LiveBusiness.getInstance().openTalk(onVMSNetSDKBusiness);
    }

    /**
     * 关闭视频语音对讲
     */
    public void closeLiveTalkOpt(){
        LiveBusiness.getInstance().closeTalk();
    }


    /**
     * 查询摄像机的详细信息
     *
     * @param  cameraId 指定查询的摄像机编号
     * @param  sysCode 系统编号
     * @param onVMSNetSDKBusiness 失败后执行结果返回接口回调对象
     */
    public void getPlayBackCameraInfo(String cameraId,
                                      String sysCode,
                                      OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        PlayBackBusiness.getInstance().getCameraInfo(cameraId, sysCode, onVMSNetSDKBusiness);
    }

    /**
     * 查询指定摄像头指定时间段内的视频
     *
     * @param cameraInfo 摄像机信息
     * @param  beginTime  开始时间
     * @param  endTime  结束时间
     * @param  recordType 录像存储类型
     * @param  guid 查询标识
     * @param onVMSNetSDKBusiness 失败后执行结果返回接口回调对象
     */
    public void queryRecordSegment(CameraInfo cameraInfo, Calendar beginTime, Calendar endTime, int recordType, String guid,
            OnVMSNetSDKBusiness onVMSNetSDKBusiness){
        // VERSION is parsed from a string on every call. With the default "2.6" this passes 2.6. A
        // non-numeric VERSION makes Double.valueOf throw NumberFormatException before any query
        // starts, and a null VERSION throws NullPointerException.
        PlayBackBusiness.getInstance().queryRecordInfo(Double.valueOf(SDKConstant.VERSION),cameraInfo,beginTime,endTime,recordType,guid,onVMSNetSDKBusiness);
    }

    /**
     * 启动指定片段播放
     *
     * @param surfaceView List窗口
     * @param playUrl 播放地址
     * @param oriBeginTime 原始片段有效起始时间
     * @param oriEndTime 需要播放的片段结束时间
     * @param onVMSNetSDKBusiness 启动片段播放结果回调对象
     */
    public void startPlayBackOpt(SurfaceView surfaceView, String playUrl, Calendar oriBeginTime, Calendar oriEndTime,
            OnVMSNetSDKBusiness onVMSNetSDKBusiness) {
        PlayBackBusiness.getInstance().startPlayBack(surfaceView,playUrl,oriBeginTime,oriEndTime,onVMSNetSDKBusiness);
    }

    /**
     * 暂停正在播放的录像视频
     */
    public boolean pausePlayBackOpt(){
        // Pause, resume, stop, capture, record, audio, zoom and OSD time all act on the single
        // PlayBackBusiness instance, so they apply to the playback most recently started through
        // it.
        return PlayBackBusiness.getInstance().pausePlayBack();
    }

    /**
     * 继续播放录像
     */
    public boolean resumePlayBackOpt(){
        return PlayBackBusiness.getInstance().resumePlayBack();
    }

    /**
     * 停止播放指定时间段的视频
     */
    public boolean stopPlayBackOpt(){
        return PlayBackBusiness.getInstance().stopPlayBack();
    }

    /**
     * 录像抓图
     *
     * @param picPath 抓图保存路径
     * @param picName 抓图名称
     * @return 抓图结果
     */
    public int capturePlaybackOpt(String picPath, String picName){
        // PlayBackSDKConstant.CAPTURE_SUCCESS (1009) and CAPTURE_FAILED (1008) name this result.
        // They are not the live codes 1007 and 1006.
        return PlayBackBusiness.getInstance().capture(picPath, picName);
    }

    /**
     * 录像回放时开启录像
     *
     * @param recordPath 录像存放路径
     * @param recordName 录像文件名称
     * @return 开启录像结果
     */
    public int startPlayBackRecordOpt(String recordPath, String recordName){
        // PlayBackSDKConstant.RECORD_SUCCESS (1011) and RECORD_FAILED (1010) name this result.
        // They are not the live codes 1009 and 1008.
        return PlayBackBusiness.getInstance().startRecord(recordPath,recordName);
    }

    /**
     * 录像回放时关闭录像
     *
     */
    public void stopPlayBackRecordOpt(){
        PlayBackBusiness.getInstance().stopRecord();
    }

    /**
     * 开始录像回放播放语音
     */
    public boolean startPlayBackAudioOpt(){
        return PlayBackBusiness.getInstance().startAudio();
    }

    /**
     *停止录像回放语音播放
     */
    public boolean stopPlayBackAudioOpt(){
        return PlayBackBusiness.getInstance().stopAudio();
    }

    /**
     * 录像回放时开启电子放大
     *
     * @param startOrStop 开启或关闭
     * @param sRect 原始区域
     * @param dRect 目标区域
     */
    public boolean zoomPlayBackOpt(boolean startOrStop, CustomRect sRect, CustomRect dRect){
        return PlayBackBusiness.getInstance().zoomPlayBack(startOrStop,sRect,dRect);
    }

    /**
     * 获取当前播放时间
     */
    public long getOSDTimeOpt(){
        return PlayBackBusiness.getInstance().getOSDTime();
    }
}
