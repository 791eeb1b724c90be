/*
 * Holds one RTSP stream from RtspClient together with its state. startPlayBack moves INIT through
 * STARTING to PLAY, stopPlayBack closes the stream back to INIT, and pause, capture, record,
 * audio, display region and OSD time work only in PLAY. Play time is tracked locally from
 * wall-clock time by adding up the spans between resume and pause, so getOSDTime needs no stream
 * call. Before capture and record, checkDir makes sure the target directory exists or can be made,
 * is writable and has at least MIN_FREE_SPACE free.
 */
package com.hikvision.sdk.net.controlor;

import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.sdk.consts.SDKConstant.PlayBackSDKConstant;
import com.hikvision.sdk.net.bean.CustomRect;
import com.hikvision.sdk.net.bean.PlayBackParams;
import com.hikvision.sdk.net.business.OnVMSNetSDKBusiness;
import com.hikvision.sdk.utils.CNetSDKLog;
import com.hikvision.sdk.utils.SDKUtil;

import java.io.File;

/**
 * 一路RTSP流的播放控制（回放，也用于预览）
 */
public class PlayBackControl {

    /**
     * 初始化状态，可以开启播放
     */
    public static final int PLAYBACK_INIT = 0;

    /**
     * 正在开启
     */
    public static final int PLAYBACK_STARTING = 1;

    /**
     * 已开启（播放或暂停），需先停止
     */
    public static final int PLAYBACK_PLAY = 2;

    /**
     * 抓图、录像所需的最小剩余空间
     */
    private static final long MIN_FREE_SPACE = 10 * 1024 * 1024;

    /**
     * Only startPlayBack and stopPlayBack change this.
     */
    private int mState = PLAYBACK_INIT;

    /**
     * RtspClient handle of the open stream; -1 when none.
     */
    private int mHandle = -1;

    /**
     * True between a successful pause and the next resume; every new start resets it.
     */
    private boolean mPaused;

    /**
     * 回放起始时间(ms)，预览时为0
     */
    private long mBeginMillis;

    /**
     * Playback end in ms, 0 without an end time; used only to clamp getOSDTime.
     */
    private long mEndMillis;

    /**
     * 已播放时长(ms)，不含暂停
     */
    private long mPlayedMillis;

    /**
     * Wall-clock ms of the last start or resume; the running span is now minus this.
     */
    private long mResumeAt;

    public int getPlayBackState() {
        return mState;
    }

    /**
     * Fails with onFailure for null params or an empty URL. It does not check the current state,
     * so callers stop a playing stream first, as LiveBusiness does.
     */
    public void startPlayBack(PlayBackParams params, OnVMSNetSDKBusiness onCallBack) {
        if (params == null || SDKUtil.isEmpty(params.url)) {
            CNetSDKLog.error("PlayBackControl::startPlayBack()-->播放地址为空");
            onCallBack.onFailure();
            return;
        }
        // STARTING is visible only while openStream runs; on failure the state goes back to INIT.
        mState = PLAYBACK_STARTING;
        int handle = RtspClient.getInstance().openStream(params.url, params.name, params.passwrod);
        if (handle < 0) {
            mState = PLAYBACK_INIT;
            CNetSDKLog.error("PlayBackControl::startPlayBack()-->开启取流失败:" + params.url);
            onCallBack.onFailure();
            return;
        }
        mHandle = handle;
        mPaused = false;
        // Preview params have no start or end time, so both are 0 and OSD time is plain elapsed
        // ms.
        mBeginMillis = params.startTime == null ? 0 : params.startTime.toMillis();
        mEndMillis = params.endTime == null ? 0 : params.endTime.toMillis();
        mPlayedMillis = 0;
        mResumeAt = System.currentTimeMillis();
        mState = PLAYBACK_PLAY;
        onCallBack.onSuccess(params.url);
    }

    /**
     * Closes only from PLAY and returns false in INIT or STARTING.
     */
    public boolean stopPlayBack() {
        if (mState != PLAYBACK_PLAY) {
            return false;
        }
        RtspClient.getInstance().close(mHandle);
        mHandle = -1;
        mState = PLAYBACK_INIT;
        return true;
    }

    public boolean pausePlayBack() {
        // Checks run left to right, so RtspClient.pause is called only when playing and not
        // already paused; if it fails, nothing changes.
        if (mState != PLAYBACK_PLAY || mPaused || !RtspClient.getInstance().pause(mHandle, true)) {
            return false;
        }
        // Banks the span since the last resume, which leaves paused time out.
        mPlayedMillis += System.currentTimeMillis() - mResumeAt;
        mPaused = true;
        return true;
    }

    public boolean resumePlayBack() {
        if (mState != PLAYBACK_PLAY || !mPaused || !RtspClient.getInstance().pause(mHandle, false)) {
            return false;
        }
        // Starts a new span; mPlayedMillis already holds all earlier spans.
        mResumeAt = System.currentTimeMillis();
        mPaused = false;
        return true;
    }

    /**
     * 当前播放到的时间(ms)，未播放时为-1
     */
    public long getOSDTime() {
        if (mState != PLAYBACK_PLAY) {
            return -1;
        }
        // Example: begin 1,000,000 with 5,000 ms banked, resumed 2,000 ms ago and playing, gives
        // 1,000,000 + 7,000 = 1,007,000.
        long played = mPlayedMillis + (mPaused ? 0 : System.currentTimeMillis() - mResumeAt);
        long osd = mBeginMillis + played;
        // Clamped to the end only when a real range was given (end after begin); preview's 0..0
        // range is never clamped.
        if (mEndMillis > mBeginMillis && osd > mEndMillis) {
            osd = mEndMillis;
        }
        return osd;
    }

    public int capture(String picDir, String picName) {
        if (mState != PLAYBACK_PLAY) {
            return PlayBackSDKConstant.CAPTURE_FAILED;
        }
        // A non-zero directory check code is returned as the capture result.
        int card = checkDir(picDir);
        if (card != 0) {
            return card;
        }
        boolean ok = RtspClient.getInstance().capture(mHandle, new File(picDir, picName).getPath());
        return ok ? PlayBackSDKConstant.CAPTURE_SUCCESS : PlayBackSDKConstant.CAPTURE_FAILED;
    }

    public int startRecord(String videoDir, String videoName) {
        if (mState != PLAYBACK_PLAY) {
            return PlayBackSDKConstant.RECORD_FAILED;
        }
        int card = checkDir(videoDir);
        if (card != 0) {
            return card;
        }
        boolean ok = RtspClient.getInstance().startRecord(mHandle, new File(videoDir, videoName).getPath());
        return ok ? PlayBackSDKConstant.RECORD_SUCCESS : PlayBackSDKConstant.RECORD_FAILED;
    }

    /**
     * Does nothing unless playing and reports no result.
     */
    public void stopRecord() {
        if (mState == PLAYBACK_PLAY) {
            RtspClient.getInstance().stopRecord(mHandle);
        }
    }

    /**
     * Returns false when not playing, without calling RtspClient.
     */
    public boolean startAudio() {
        return mState == PLAYBACK_PLAY && RtspClient.getInstance().setAudio(mHandle, true);
    }

    public boolean stopAudio() {
        return mState == PLAYBACK_PLAY && RtspClient.getInstance().setAudio(mHandle, false);
    }

    /**
     * @param enable  开启时两个区域都须非空
     */
    public boolean setDisplayRegion(boolean enable, CustomRect sRect, CustomRect dRect) {
        if (mState != PLAYBACK_PLAY) {
            return false;
        }
        // Enabling needs both rectangles present and non-empty, while disabling ignores them; only
        // the flag is passed on to RtspClient.
        if (enable && (sRect == null || dRect == null || sRect.isEmpty() || dRect.isEmpty())) {
            return false;
        }
        return RtspClient.getInstance().setDisplayRegion(mHandle, enable);
    }

    /**
     * @return 0可用，否则卡不可用或空间不足的错误码
     */
    private int checkDir(String dir) {
        // An empty path counts as an unusable card.
        if (SDKUtil.isEmpty(dir)) {
            return PlayBackSDKConstant.SD_CARD_UN_USABLE;
        }
        File file = new File(dir);
        // Creates a missing directory; failing to create it or to write to it also counts as
        // unusable.
        if ((!file.exists() && !file.mkdirs()) || !file.canWrite()) {
            return PlayBackSDKConstant.SD_CARD_UN_USABLE;
        }
        // Less than 10 * 1024 * 1024 bytes (10 MiB) of usable space gives SD_CARD_SIZE_NOT_ENOUGH.
        if (file.getUsableSpace() < MIN_FREE_SPACE) {
            return PlayBackSDKConstant.SD_CARD_SIZE_NOT_ENOUGH;
        }
        return 0;
    }
}
