/*
 * Wraps a native device-side signalling and media channel from the TSChannel library, addressed
 * through an integer handle that is zero whenever no channel exists. A dedicated HandlerThread
 * runs MCHandler, which creates the channel, polls `run` until login succeeds or fails, then keeps
 * polling for notifications. It also polls for responses to requests that callers block on in
 * `requestWithResponse`. Results and events reach the rest of the app as local broadcasts that
 * carry the handle as "extra_context". The native side calls back into the private
 * `on...FromNative` methods, which turn media commands into broadcasts and read and write string
 * settings in the default shared preferences.
 */
package com.melraro.channel;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.melraro.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Channel state is split between `mHandle` (the live native channel) and `mInfo` (everything
 * needed to rebuild it). Every synchronized method locks this instance, so native calls using the
 * handle are serialized with `delete` and with the reconnect runnable.
 */
public class MPU implements TSChannel {
    private static final String TAG_REQ = "MPUReq";
    private static final String TAG_RSP = "MPURsp";
    private static final String TAG = "MPU";

    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 480;
    public static final int DEFAULT_BIT_RATE = 500; //kbps
    public static final int DEFAULT_FRAME_RATE = 10;

    public static final String KEY_USE_DEFAULT_QUALITY = "key-use-default-quality";

    public static final int MPU_VATRANSMODE_WIRED = 1;
    public static final int MPU_VATRANSMODE_WIRELESS = 2;
    public static final int MPU_VATRANSMODE_ADAPTIVE = 3;

    /**
     * Any nonzero native result is pushed 9000 further from zero, so native 1 becomes 9001
     * (E_WOULDBLOCK) and native -2 becomes -9002. Zero stays E_OK.
     */
    private static final int E_OFFSET = 9000;
    /**
     * Preset as the error of every pending request, so a request that is never answered, or is
     * cleared by `delete`, reports 9003.
     */
    private static final int E_REQTIMEOUT = E_OFFSET + 3; //请求超时

    public static final int E_OK = 0;
    public static final int E_WOULDBLOCK = E_OFFSET + 1; //挂起
    /**
     * The would-block value before the offset is applied. Callers of the wrapped methods see
     * E_WOULDBLOCK instead.
     */
    public static final int E_WOULD_BLOCK = 1;

    public static final int GNSSTYPE_NULL = 0;
    public static final int GNSSTYPE_BD = 1;
    public static final int GNSSTYPE_GPS = 2;
    public static final int GNSSTYPE_GNSS = 3;

    private MPUInfo mInfo;
    /**
     * Set by `create` or the reconnect runnable, and reset to 0 by `delete`. `checkValid` and the
     * frame and talk-stop methods refuse to call native code while it is 0.
     */
    private int mHandle;
    private final Context mContext;
    private final SharedPreferences mPreference;
    private BroadcastReceiver mNetworkInfoReceiver;
    /**
     * Assigned on the looper thread in `onLooperPrepared`. It is null before `startLoop` and after
     * either stop method.
     */
    private MCHandler mHandler;
    private HandlerThread mHandleThread;

    /**
     * Pending requests keyed by native transaction ID, guarded by its own monitor rather than the
     * MPU lock. `requestWithResponse` adds entries, the WHAT_RECV_RESPONSE step reads them, and
     * `delete` empties the map.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<>();
    /**
     * Last mode given to `setVATransMode`. Only MPU_VATRANSMODE_ADAPTIVE lets native bitrate
     * values through the callbacks.
     */
    private int mMode;

    static {
        // Runs once at class initialisation, so the library is loaded before any native method on
        // this class can run.
        System.loadLibrary("TSChannel");
    }

    public MPU(Context context, String addr, int port, String puid, byte[] binPwdHash,
               int producerId, String producerPwd, String deviceId, String model,
               String softwareVersion, boolean fixAddr,boolean bAutoReconnect) {
        // The application context is used for the system connectivity service, local broadcasts
        // and preferences, so the instance outlives no Activity.
        mContext = context.getApplicationContext();
        mInfo = new MPUInfo();
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mPuid = puid;
        mInfo.mProducerID = producerId;
        mInfo.mProducerPwd = producerPwd;
        // Copies exactly 16 bytes into the fixed 16-byte buffer. A shorter source array makes
        // `System.arraycopy` throw IndexOutOfBoundsException.
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);

        mInfo.mDeviceId = deviceId;
        mInfo.mModel = model;
        mInfo.mSoftwareVer = softwareVersion;
        mInfo.mFixAddr = fixAddr;
        mInfo.mAutoReconnect = bAutoReconnect;

        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Called from the handler after `recvNotify` fails. It acts only when auto-reconnect is on and
     * an active network reports connected. It then replaces the native handle on the looper thread
     * and restarts the `run` polling. If the native `create` fails, the handle is left at 0 and
     * nothing further is queued.
     */
    private void tryAutoReconnect(){
        if(mInfo.mAutoReconnect) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if(ni != null && ni.isConnected()){
                final Handler handler = mHandler;
                if(handler != null){
                    // Dropping every queued message stops the notify and response polls for the
                    // old handle before it is deleted. Any `requestWithResponse` caller still
                    // waiting then gets E_REQTIMEOUT after its 30 s wait.
                    handler.removeCallbacksAndMessages(null);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Holding the MPU lock keeps synchronized send, receive and write
                            // calls from using the handle while it is freed and replaced.
                            synchronized (MPU.this) {
                                //释放掷句柄
                                delete(mHandle);
                                mHandle = 0;

                                //创建一个句柄
                                int[] hMC = new int[1];
                                int result = create(mInfo.mAddr, mInfo.mPort, mInfo.mPuid, mInfo.mBinPwdHash
                                        , mInfo.mProducerID, mInfo.mProducerPwd
                                        , mInfo.mDeviceId, mInfo.mModel, mInfo.mSoftwareVer
                                        , Build.MODEL, String.valueOf(Build.VERSION.SDK_INT)
                                        , mInfo.mFixAddr, hMC);
                                if (result == E_OK) {
                                    mHandle = hMC[0];
                                    // Records the current handle in `mInfo`.
                                    mInfo.mHMC = mHandle;
                                    for (ResInfo ri : mInfo.mResArray)
                                        addRes(ri.mType, ri.mName, ri.mDesc);
                                    // Message 2 is WHAT_PROB_CREATE, which resumes the run()
                                    // polling for the new handle. The queued resources are
                                    // re-added above, as in create().
                                    Message m = handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, E_OK, E_OK);
                                    m.sendToTarget();
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same as the full constructor with auto-reconnect off, so a broken channel only produces the
     * "action_channel_broken" broadcast.
     */
    public MPU(Context context, String addr, int port, String puid, byte[] binPwdHash,
               int producerId, String producerPwd, String deviceId, String model,
               String softwareVersion, boolean fixAddr) {

        this(context, addr, port, puid, binPwdHash,
                producerId, producerPwd, deviceId, model,
                softwareVersion, fixAddr,false);
    }

    /**
     * Broadcasts stay inside the process through LocalBroadcastManager. The result is false when
     * no receiver took the intent, or when there is no context.
     */
    private boolean sendBroadcast(Intent intent) {
        if (mContext != null) {
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } else {
            return false;
        }
    }

    /**
     * Rebuilds the channel from the stored parameters. The device model and SDK level are sent as
     * hardware type and version, for example "Pixel 4" and "30".
     */
    public int create() {
        return create(mInfo.mAddr, mInfo.mPort
                , mInfo.mPuid, mInfo.mBinPwdHash
                , mInfo.mProducerID, mInfo.mProducerPwd
                , mInfo.mDeviceId, mInfo.mModel, mInfo.mSoftwareVer
                , Build.MODEL, String.valueOf(Build.VERSION.SDK_INT)
                , mInfo.mFixAddr);
    }

    /**
     * On success, stores the handle and replays each resource queued by `addRes` before a handle
     * existed. The queue is kept, so every later create or reconnect registers the same resources
     * again.
     */
    public int create(String address, int port, String puid, byte[] pwdbinHash
            , int producerID, String producerPassword
            , String deviceId, String model, String softWareVer
            , String hardwareType, String hardwareVer, boolean fixAddress) {
        int[] handle = new int[1];
        int result = create(address, port, puid, pwdbinHash
                , producerID, producerPassword
                , deviceId, model, softWareVer
                , hardwareType, hardwareVer, fixAddress, handle);
        if (result == E_OK) {
            mHandle = handle[0];
            for (ResInfo ri : mInfo.mResArray)
                addRes(ri.mType, ri.mName, ri.mDesc);
        }
        return result;
    }

    /**
     * Advances the native connection once. The offset rule maps native 1 to 9001, which the
     * handler retries after 100 ms, and native -5 to -9005, which is reported as a failed create.
     */
    private synchronized int run(){
        int result = MPU.run(mHandle);
        if (result != E_OK) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * Starts the looper thread and blocks the caller until `mHandler` exists, so the message sent
     * at the end always has a target. A second call while a thread exists only logs.
     */
    @Override
    public void startLoop() {
        if (mHandleThread != null) {
            Log.d(TAG, "already looped!!!");
            return;
        }

        mHandleThread = new HandlerThread("MPU_CMD_Looper") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                mHandler = new MCHandler(MPU.this);
                synchronized (MPU.this) {
                    MPU.this.notify();
                }
            }

            // `super.run()` returns only after the looper quits. The channel is therefore deleted
            // on this thread as its last act, even when no WHAT_DESTORY was handled.
            @Override
            public void run() {
                super.run();
                MPU.this.delete();
            }
        };
        mHandleThread.start();
        // Only gives the new thread a chance to run. The wait loop below is what actually
        // guarantees `mHandler` is set.
        Thread.yield();

        synchronized (this) {
            // Re-checking in a loop covers spurious wakeups. An interrupt is printed and waiting
            // continues.
            while (mHandler == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        //check if its connected;

        if (isLogined()) {
            // The one-element array is the buffer reused by every WHAT_RECV_NOTIFY step.
            Message m = mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]);
            m.sendToTarget();
        } else {
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
        }
    }

    /**
     * `mStatus` starts at 0 and `recvNotify` decrements it on each negative result.
     */
    private boolean isLogined() {
        return mInfo.mStatus > 0;
    }

    /**
     * Queues WHAT_DESTORY ahead of the quit, so the channel is deleted on the looper thread before
     * it stops. `quitSafely` lets already queued messages run. Before API 18 the quit is posted as
     * a runnable behind the destroy message instead. The method does not wait for the thread to
     * end.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopLoopSafely() {
        if (mHandleThread != null) {
            mHandler.sendEmptyMessage(MCHandler.WHAT_DESTORY);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mHandleThread.quitSafely();
            } else {
                final HandlerThread ht = mHandleThread;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ht.quit();
                    }
                });
            }

            mHandler = null;
            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }

    /**
     * `quit` drops pending messages, including polls. `join` then waits until the thread's `run`
     * has called `delete`, so the native handle is released when this returns. Interrupting the
     * caller makes `join` throw InterruptedException.
     */
    @Override
    public void stopLoop() throws InterruptedException {
        if (mHandleThread != null) {
            mHandler = null;
            mHandleThread.quit();
            mHandleThread.interrupt();
            mHandleThread.join();
            mHandleThread = null;
        }
    }

    /**
     * The native call writes the new transaction ID into `tranID[0]`. That ID is the key for
     * `recvResponse` and for `mArray`.
     */
    public synchronized int sendRequest(byte dstType, String dstID, String msgBody, int[] tranID) throws IOException {
        checkValid();
        int result = MPU.sendRequest(mHandle, dstType, dstID, msgBody, tranID);
        if (result != E_OK) {

            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    @Override
    public synchronized int sendRequestNoResponse(byte dstType, String dstID, String msgBody) throws IOException {
        int[] tranID = new int[1];
        return sendRequest(dstType, dstID, msgBody, tranID);
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getEPID() {
        return "system";
    }

    @Override
    public boolean isPlatform() {
        return true;
    }

    /**
     * The native call fills `msgBody[0]` when the result is E_OK. E_WOULDBLOCK means the response
     * has not arrived yet.
     */
    public synchronized int recvResponse(int tranID, String[] msgBody) throws IOException {
        checkValid();
        int result = MPU.recvResponse(mHandle, tranID, msgBody);
        if (result != E_OK) {

            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * Only negative native results, which are channel errors, lower `mStatus`. Would-block does
     * not.
     */
    public synchronized int recvNotify(String msgBody[]) throws IOException {
        checkValid();
        int result = MPU.recvNotify(mHandle, msgBody);
        if (result != E_OK) {
            if (result < 0) {
                mInfo.mStatus--;
            }

            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * Blocks the caller for up to 30 s. `msgBody[0]` is both the request text and, on success, the
     * response. The entry is registered before WHAT_RECV_RESPONSE is posted, so the handler always
     * finds it.
     */
    @Override
    public int requestWithResponse(byte dstType, String dstID, String[] msgBody) throws InterruptedException, IOException {
        int errorNo = E_REQTIMEOUT;

        //get handler
        MCHandler handler = mHandler;
        if (handler == null) //invalid channel;
            throw new IOException("not a valid channel!!!");

        int[] tranID = new int[1];
        // The native call gets an empty string rather than null when no destination ID is given.
        if (dstID == null)//for server;
            dstID = "";
        int result = sendRequest(dstType, dstID, msgBody[0], tranID);

        if (result == E_OK) {
            RequestResponseInfo value = new RequestResponseInfo(dstType, dstID, msgBody[0]);
            // A timed-out wait, a spurious wakeup, or a wakeup from `delete` all leave this 9003
            // in place.
            value.mErrorCode = errorNo;
            synchronized (mArray) {
                mArray.append(tranID[0], value);
            }
            // Posting while holding the entry's lock means the handler, which also takes that lock
            // before `notify`, cannot signal before this thread is waiting.
            synchronized (value) {
                Message msg = handler.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, tranID[0], 0);
                msg.sendToTarget();
                Log.i(TAG_REQ, String.format("request : %d is send", tranID[0]));
                value.wait(30000);
            }

            synchronized (mArray) {
                // A null entry means `delete` cleared the map, and the method returns
                // E_REQTIMEOUT.
                value = mArray.get(tranID[0]);
                if (value != null) {
                    mArray.remove(tranID[0]);
                    if (value.mErrorCode != E_OK) {
                        errorNo = value.mErrorCode;
                    } else {
                        errorNo = E_OK;
                        msgBody[0] = value.mMsgResp;
                    }
                }
            }
        } else {
            // A failed send skips the wait and returns the offset-mapped send error.
            Log.w(TAG_REQ, String.format("send request error! code : %d\n%s", result, msgBody[0]));
            errorNo = result;
        }

        return errorNo;
    }

    /**
     * Lets broadcast receivers match the "extra_context" extra of an intent against this
     * instance's handle.
     */
    public boolean isMyContext(int context) {
        return mHandle == context;
    }

    private void checkValid() throws IOException {
        if (mHandle == 0) {
            throw new IOException("handle is invalid!");
        }
    }

    /**
     * Does nothing while the handle is 0, so repeated calls from WHAT_DESTORY and the thread's
     * `run` are harmless. Every waiting requester is woken before the map is cleared, so each
     * finds no entry and returns E_REQTIMEOUT instead of waiting out 30 s.
     */
    @Override
    public synchronized void delete() {
        if (mHandle != 0) {
            if(mNetworkInfoReceiver != null){
                mContext.unregisterReceiver(mNetworkInfoReceiver);
            }

            synchronized (mArray) {
                for (int i = 0; i < mArray.size(); i++) {
                    RequestResponseInfo rri = mArray.valueAt(i);
                    synchronized (rri) {
                        rri.notify();
                    }
                }
                mArray.clear();
            }
            delete(mHandle);
            mHandle = 0;
        }
    }

    /**
     * With a live handle the resource goes straight to native code with isSource 1. Otherwise it
     * is queued in `mInfo` for the next create. Only the queued path records an "ST" resource's
     * name and description for `getName` and `getDesc`. In that path a null `resType` throws
     * NullPointerException at `equals`.
     */
    public void addRes(String resType, String name, String desc) {
        if (mHandle != 0) {
            addRes(mHandle, resType, name, desc, 1);
        } else {
            mInfo.mResArray.add(new ResInfo(resType, name, desc));
            if (resType.equals("ST")) {
                mInfo.mName = name;
                mInfo.mDesc = desc;
            }
        }
    }


    /**
     * The mode is stored before the native call, which receives the current handle even when it is
     * 0.
     */
    public void setVATransMode(int mode) {
        mMode = mode;
        MPU.setVATransMode(mHandle, mode);
    }

    public void setAudioAlg(int alg) {
        MPU.setAudioAlg(mHandle, alg);
    }

    public int sendNotify(String msg, int type, short dstType, String dstID) {
        return MPU.sendNotify(mHandle, type, dstType, dstID, msg);
    }

    public String getPuid() {
        return mInfo.mPuid;
    }

    public String getName() {
        return mInfo.mName;
    }

    public String getDesc() {
        return mInfo.mDesc;
    }

    /**
     * Synchronized so frames are never written through a handle that `delete` or the reconnect
     * runnable is replacing.
     */
    public synchronized int writeVideoFrame(int iIdx, byte[] pFrame, int offset, int iFrameLen
            , int bKey, int iWidth, int iHeight) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeVideoFrameWithStorageHead(mHandle, iIdx, pFrame, offset
                , iFrameLen, bKey, iWidth, iHeight);
    }

    public synchronized int writeAudioFrame(int iIdx, byte[] pFrame, int offset, int iFrameLen) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeAudioFrameWithStorageHead(mHandle, iIdx, pFrame, offset, iFrameLen);
    }

    public synchronized int writeGPSFrame(double lng, double lat, double bearing
            , double speed, double alt, int type) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return writeGPSFrame(mHandle, lng, lat, bearing, speed, alt, type);
    }

    public synchronized int readAudioFrame(byte[] buffer, int offset, int length) throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        return readAudioFrameWithStorageHead(mHandle, buffer, offset, length);
    }

    public synchronized int startTalk(String ip, int port, String token) {
        return MPU.startTalk(mHandle, ip, port, token);
    }

    public synchronized int startTeamTalk(String ip, int port, String token) {
        return MPU.startTeamTalk(mHandle, ip, port, token);
    }

    public synchronized void postTeamtalkSessionEnd() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        teamTalkSectionEnd(mHandle);
    }

    public synchronized void stopTalk() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        stopTalk(mHandle);
    }

    public synchronized void stopVideo() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        stopVideo(mHandle);
    }

    public synchronized void stopTeamTalk() throws IOException {
        if (mHandle == 0) throw new IOException("channel is closed!");
        stopTeamTalk(mHandle);
    }

    //以下方法为C层供请求的调，不可随意更改方法名称及参数及返回值类型
    private void onStartVideoFromNative(int idx, int bitRate, int frameRate){
        Log.w(TAG, String.format("onStartVideoFromNative:%d,%d,%d",idx, bitRate, frameRate));

        // Example: frameRate 0 and bitRate 800 take this branch, and with neither key stored they
        // become 10 and 500.
        if( frameRate <= 0 || bitRate <= 0){
            Log.e(TAG,String.format("invalid params, set to default : %d.%d..."
                    ,500, 15));
            frameRate = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                    "0_F_IV_FrameRate",DEFAULT_FRAME_RATE);
            bitRate = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(
                    "0_F_IV_BitRate",DEFAULT_BIT_RATE);
        }

        if(MPU_VATRANSMODE_ADAPTIVE != mMode) bitRate = 500;

        // kbps to bps, for example 500 becomes 500000.
        bitRate *= 1000;
        Intent intent = new Intent("ACTION_START_VIDEO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    private void onStartAudioFromNative(int idx){
        Log.w(TAG, String.format("onStartAudioFromNative:%d",idx));
        Intent intent = new Intent("ACTION_START_AUDIO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onStartReadAudioFromNative(){
        Log.w(TAG, String.format("onStartReadAudioFromNative"));
        Intent intent = new Intent("ACTION_START_READ_AUDIO");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Forwarded only in adaptive mode, with the bitrate scaled from kbps to bps, for example 300
     * becomes 300000. Other modes drop the change silently.
     */
    private void onVideoQualityChangedFromNative(int idx, int iBitRate, int iFrameRate){
        if(MPU_VATRANSMODE_ADAPTIVE == mMode) {
            Log.i(TAG, String.format("onVideoQualityChangedFromNative,bitrate:%d,frameRate:%d", iBitRate, iFrameRate));
            Intent intent = new Intent("ACTION_VIDEO_QUALITY_CHANGED");
            intent.putExtra("EXTRA_BITRATE", iBitRate * 1000);
            intent.putExtra("EXTRA_FRAMERATE", iFrameRate);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    private void onRequestKeyFrameFromNative(int idx){
        Log.i(TAG,"requestKeyFrameFromNative");

        Intent intent = new Intent("ACTION_REQUEST_KEYFRAME");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onStartGPSFromNative() {
        Intent intent = new Intent("ACTION_START_GPS");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void onTalkDisconnectFromNative() {

        Intent intent = new Intent("ACTION_TALK_STATE_CHANGED");
        // `false` tells receivers the talk session has ended.
        intent.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    private void onTeamTalkDisconnectFromNative() {

        Intent intent = new Intent("ACTION_TEAM_TALK_STATE_CHANGED");
        intent.putExtra("EXTRA_STATE", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    /**
     * Native settings are stored as strings in the default shared preferences. The native default
     * is returned when the key is absent.
     */
    private String onReadFromNative(String key, String defaultValue) {
        String value = mPreference.getString(key, defaultValue);
        Log.w(TAG, String.format("onReadfronNative,%s(key)->%s(defaultValue)->%s(value)", key, defaultValue, value));
        return value;
    }

    /**
     * `commit` writes synchronously, so the value is on disk before control returns to native
     * code.
     */
    private void onWriteFromNative(String key, String value) {
        Log.w(TAG, String.format("onReadfronNative,%s(key)->%s(value)", key, value));
        mPreference.edit().putString(key, value).commit();
    }

    /**
     * Returns 0 on success and writes the new handle into `handle[0]`.
     */
    private native int create(String address, int port, String puid, byte[] pwdbinHash
            , int producerID, String producerPassword
            , String deviceId, String model, String softWareVer
            , String hardwareType, String hardwareVer, boolean fixAddress, int[] handle);

    /**
     * `addRes` always passes 1 for isSource.
     */
    private static native void addRes(int handle, String resType, String name, String desc, int isSource);

    private static native void setVATransMode(int handle, int mode);

    private static native void setAudioAlg(int handle, int alg);

    private static native int run(int handle);

    private static native int sendRequest(int handle, byte dstType, String dstID, String msgBody, int[] tranID);

    private static native int recvResponse(int handle, int tranID, String[] msgBody);

    private static native int recvNotify(int handle, String[] msgBody);

    public static native final void startUp();

    public static native final void cleanUp();

    private native void delete(int handle);

    private static native int sendNotify(int handle, int type, short dstType, String dstID, String body);

    //存储媒体操作
    private static native int writeVideoFrameWithStorageHead(int handle, int iIdx, byte[] pFrame,
                                                             int offset, int iFrameLen, int bKey, int iWidth, int iHeight);

    private static native int writeAudioFrameWithStorageHead(int handle, int iIdx, byte[] pFrame, int offset
            , int iFrameLen);

    private static native int writeGPSFrame(int handle, double lng, double lat, double bearing, double speed, double alt, int type);

    private static native int readAudioFrameWithStorageHead(int handle, byte[] buffer, int offset, int length);

    private static native int startTalk(int handle, String ip, int port, String token);

    private static native int startTeamTalk(int handle, String ip, int port, String token);

    private static native void stopTalk(int handle);

    private static native void stopVideo(int handle);

    private static native void stopTeamTalk(int handle);

    private static native void teamTalkSectionEnd(int handle);

    public static native String getProducerPsw(int ProductId);

    /**
     * Runs every step on the "MPU_CMD_Looper" thread as a chain of self-posted messages.
     * WHAT_CREATE leads to WHAT_PROB_CREATE, polled every 100 ms, and on success to
     * WHAT_RECV_NOTIFY, polled every 10 ms. Each WHAT_RECV_RESPONSE is a separate 100 ms poll per
     * transaction ID.
     */
    static class MCHandler extends Handler {
        public static final int WHAT_ERROR = 0;
        public static final int WHAT_CREATE = 1;
        public static final int WHAT_PROB_CREATE = 2;
        public static final int WHAT_RECV_NOTIFY = 3;
        public static final int WHAT_RECV_RESPONSE = 4;
        public static final int WHAT_DESTORY = -1;

        /**
         * A weak reference, so queued messages do not keep the MPU alive. Once it is collected,
         * every message is ignored.
         */
        WeakReference<MPU> mMCRef;

        public MCHandler(MPU mc) {
            mMCRef = new WeakReference<MPU>(mc);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MPU mc = mMCRef.get();
            if (mc != null) {
                try {
                    switch (msg.what) {
                        case WHAT_ERROR:
                            // Error messages carry the failed step's `what` in arg1 and the error
                            // code in arg2.
                            onErrorOccur(msg.arg2, msg.arg1);
                            break;

                        case WHAT_CREATE: {
                            int result = mc.create();
                            if (result == E_OK) {
                                // Audio algorithm 1 is selected right after the handle is created,
                                // before login polling starts.
                                mc.setAudioAlg(1);

                                // arg1 records the originating step and arg2 the create result.
                                // The WHAT_PROB_CREATE step reads neither.
                                Message m = obtainMessage(WHAT_PROB_CREATE, msg.what, result);
                                m.sendToTarget();
                            } else {
                                Message m = obtainMessage(WHAT_ERROR, msg.what, result);
                                m.sendToTarget();
                            }
                        }
                        break;

                        case WHAT_PROB_CREATE: {
                            int result = mc.run();
                            // E_WOULDBLOCK (9001) means login is still in progress, so the poll is
                            // retried after 100 ms.
                            if (result == E_WOULDBLOCK) {
                                Message m = obtainMessage(WHAT_PROB_CREATE);
                                sendMessageDelayed(m, 100);
                            } else if (result == E_OK) {
                                // Login succeeded: notification polling starts and
                                // "action_mc_created" reports result 0 with the handle.
                                Message m = obtainMessage(WHAT_RECV_NOTIFY, new String[1]);
                                m.sendToTarget();

                                Intent i = new Intent("action_mc_created");
                                i.putExtra("extra_create_result", result);
                                i.putExtra("extra_context", mc.mHandle);
                                mc.sendBroadcast(i);
                            } else {
                                // Any other result is reported as a failed create with its
                                // offset-mapped code, and polling stops.
                                Intent i = new Intent("action_mc_created");
                                i.putExtra("extra_create_result", result);
                                i.putExtra("extra_context", mc.mHandle);
                                mc.sendBroadcast(i);
                            }
                        }
                        break;

                        case WHAT_RECV_NOTIFY: {
                            String[] msgBody = (String[]) msg.obj;
                            int result = mc.recvNotify(msgBody);
                            if (result == E_OK) {
                                onEventOccur(msgBody[0]);
                                // The buffer is cleared before being reused by the next poll, so a
                                // stale body is never delivered twice.
                                msgBody[0] = null;

                                Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
                                m.sendToTarget();

                            } else if (result == E_WOULDBLOCK) {
                                // No notification is pending: the same buffer is polled again in
                                // 10 ms.
                                Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
                                sendMessageDelayed(m, 10);

                            } else {
                                // Any other result, including errors that lowered `mStatus`, ends
                                // notification polling. Receivers are told the channel broke, and
                                // a reconnect is attempted if enabled.
                                Log.e(TAG, String.format("recvNotify error! code:%d", result));
                                Intent intent = new Intent("action_channel_broken");
                                intent.putExtra("extra_context", mc.mHandle);
                                mc.sendBroadcast(intent);

                                mc.tryAutoReconnect();
                            }
                        }
                        break;

                        case WHAT_RECV_RESPONSE: {
                            Log.d(TAG_RSP, String.format("receiving %d's response!", msg.arg1));

                            String[] msgBody = new String[1];
                            try {
                                int result = mc.recvResponse(msg.arg1, msgBody);
                                RequestResponseInfo info;

                                // A missing entry means the requester already gave up or `delete`
                                // cleared the map. Polling then stops, even if the response is
                                // still pending.
                                synchronized (mc.mArray) {
                                    info = mc.mArray.get(msg.arg1);
                                }
                                if (result == E_WOULDBLOCK) {
                                    if (info != null) {
                                        Message m = obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0);
                                        sendMessageDelayed(m, 100);
                                    }
                                } else {
                                    if (info != null) {
                                        // Storing the code and body under the entry's lock, before
                                        // `notify`, makes them visible to the requester once its
                                        // `wait` returns.
                                        synchronized (info) {
                                            info.mErrorCode = result;
                                            if (result == E_OK) {
                                                info.mMsgResp = msgBody[0];
                                            }
                                            info.notify();
                                            Log.i(TAG_RSP, String.format("response %d is fetched!!!!", msg.arg1));
                                        }
                                    }
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;

                        // Queued by `stopLoopSafely` to free the handle on this thread before the
                        // looper quits.
                        case WHAT_DESTORY: {
                            mc.delete();
                        }
                        break;
                    }
                } catch (Exception e) {
                    // Any exception, such as the IOException from `checkValid` on a zero handle,
                    // ends that step's chain, because no follow-up message is queued.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Does nothing in this class. WHAT_ERROR messages end here without further action.
         */
        protected void onErrorOccur(int errorCode, int what) {

        }

        /**
         * Each notification body is broadcast as "action_receive_event" together with the handle,
         * so receivers can pick the right channel.
         */
        protected void onEventOccur(String msgBody) {
            MPU mc = mMCRef.get();
            if (mc != null) {
                Intent i = new Intent("action_receive_event");
                i.putExtra("extra_context", mc.mHandle);
                i.putExtra("extra_event_body", msgBody);
                mc.sendBroadcast(i);
            }
        }
    }

    /**
     * Holds everything needed to rebuild the channel after a reconnect. `mBinPwdHash` is always a
     * 16-byte buffer filled by the constructor.
     */
    public static class MPUInfo {

        public static final int CHANNEL_TEAM_TALK_MPU = 5;
        public static final int CHANNEL_PROFESSION_MPU = 6;
        public static final int CHANNEL_CLOUDPLATFORM_MPU = 7;

        String mAddr;
        int mPort;
        String mPuid;
        byte[] mBinPwdHash = new byte[16];
        String mName;
        String mDesc;

        int mProducerID;
        String mProducerPwd;

        String mModel;
        String mSoftwareVer;
        String mDeviceId;
        boolean mFixAddr;
        boolean mAutoReconnect;

        /**
         * Lowered by each negative `recvNotify` result. `isLogined` treats values above 0 as
         * logged in.
         */
        int mStatus = 0;
        int mHMC;

        /**
         * Resources registered before any handle existed. The list only grows and is replayed on
         * every create.
         */
        ArrayList<ResInfo> mResArray = new ArrayList<ResInfo>();
    }

    public static class ResInfo {
        String mType;
        String mName;
        String mDesc;

        public ResInfo(String resType, String name, String desc) {
            mType = resType;
            mName = name;
            mDesc = desc;
        }
    }

    /**
     * One pending request. Its monitor is the wait/notify point between the requesting thread and
     * the handler.
     */
    public static class RequestResponseInfo {
        byte mDstType;
        String mDstID;
        String mMsgReq;
        String mMsgResp;
        /**
         * Overwritten with E_REQTIMEOUT by the requester before it waits, and with the
         * offset-mapped native result when the response poll finishes.
         */
        int mErrorCode = 0;

        public RequestResponseInfo(byte dstType, String dstID, String msgReq) {
            mDstType = dstType;
            mDstID = dstID;
            mMsgReq = msgReq;
        }
    }

}
