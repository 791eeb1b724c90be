/*
 * Wraps a native messaging channel handle (mHMC) from the TSChannel library and drives it from a
 * background HandlerThread. startLoop starts that thread and queues either a create or, if already
 * logged in, the notification poll. A successful create leads to a connect-status probe, which
 * re-queues itself while the native side reports "still connecting". Once connected, the handler
 * polls notifications and per-transaction responses, passing events to a listener or to local
 * broadcasts. On a broken channel it deletes the handle and, with auto-reconnect, queues a new
 * create. requestWithResponse blocks its caller on a RequestResponseInfo stored in mArray until
 * the handler thread or delete() notifies it.
 */
package com.melraro.channel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.melraro.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MC implements TSChannel {

    //原生库返回的非零错误码按正负方向偏移此值
    private static final int E_OFFSET = 3000;

    public static final int E_OK = 0;
    //暂无结果，需稍后重试
    public static final int E_WOULDBLOCK = 3001;
    //请求超时错误码
    public static final int E_REQTIMEOUT = 3003;
    public static final int E_UNREACHABLE = -3010;


    private static final String TAG = "MC";
    private static final String TAG_RSP = "MC_RSP";
    private static final String TAG_REQ = "MC_REQ";

    /**
     * Holds the connection parameters plus values read back after connecting; getInfo returns this
     * same object, so callers see later updates to it.
     */
    public static class MCInfo {
        public String mAddr;
        public int mPort;
        public String mUsr;
        /**
         * Always 16 bytes; the constructor and create copy the first 16 bytes of the caller's hash
         * into it, so a shorter array throws IndexOutOfBoundsException.
         */
        byte[] mBinPwdHash = new byte[16];
        public String mEpid;
        public boolean mFixAddr;
        public boolean mIsPlatform;
        public String mClientType;
        //用户数据
        String mCpszUserData;

        /**
         * When true, a failed connect probe or a broken channel queues WHAT_CREATE one second
         * later.
         */
        boolean mAutoReconnect;

        int mPriority;
        int mUsrIdx;
        boolean mIA;
        String mCuid;
        /**
         * Set to the native handle on each successful create.
         */
        int mHMC;
        /**
         * Raised on each zero result of getConnectStatus and lowered on each negative native
         * result of recvNotify; delete resets it to 0, and isLogined treats any positive value as
         * logged in.
         */
        int mStatus = 0;
    }

    static {
        // Runs once at class initialization; if the library is missing, initialization fails with
        // UnsatisfiedLinkError before any native method can be called.
        System.loadLibrary("TSChannel");
    }

    /**
     * Receives each notification body; when set, it replaces the action_receive_event broadcast.
     */
    public static interface OnEventListener {
        void onEvent(String eventBody);
    }

    /**
     * Runs every channel step on the background looper, so native receive calls and state changes
     * made from messages happen one at a time on that thread.
     */
    static class MCHandler extends Handler {
        public static final int WHAT_ERROR = 0;
        public static final int WHAT_CREATE = 1;
        public static final int WHAT_DESTORY = -1;
        public static final int WHAT_PROB_CREATE = 2;
        public static final int WHAT_RECV_NOTIFY = 3;
        public static final int WHAT_RECV_RESPONSE = 4;
        private static final int WHAT_ONELAN_LOOP = 5;

        /**
         * Held weakly so queued or delayed messages do not keep the MC alive; once it is
         * collected, handleMessage ignores every message.
         */
        WeakReference<MC> mMCRef;

        public MCHandler(MC mc) {
            mMCRef = new WeakReference<>(mc);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MC mc = mMCRef.get();
            if (mc == null) {
                return;
            }

            switch (msg.what) {
                // Calls BCC.loop once a second while the handle is valid; when checkValid throws
                // after a delete, the message is not re-sent, which ends this loop.
                case WHAT_ONELAN_LOOP: {
                    try {
                        mc.checkValid();
                        BCC.loop();
                        sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    break;
                }

                case WHAT_PROB_CREATE: {
                    try {
                        ConnectivityManager cm = (ConnectivityManager) mc.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm.getActiveNetworkInfo();

                        // With no active network the native call is skipped and status is
                        // -E_WOULDBLOCK (-3001), which matches neither E_WOULDBLOCK nor E_OK, so
                        // the failure branch broadcasts -3001 and, with auto-reconnect, recreates
                        // after one second.
                        boolean connected = info != null && info.isConnected();
                        int status;
                        if (connected) {
                            Log.i(TAG_REQ, "connection lost...");

                            status = mc.getConnectStatus();
                        } else {
                            status = -E_WOULDBLOCK;
                        }

                        // 3001 (native 1) means the connection is still in progress: the probe
                        // sleeps 100 ms on the handler thread, which delays every other message,
                        // and then re-queues itself.
                        if (status == E_WOULDBLOCK) {
                            Thread.sleep(100);
                            Message m = obtainMessage(WHAT_PROB_CREATE);
                            m.sendToTarget();
                        } else if (status == E_OK) {
                            //create ok
                            Message m = obtainMessage(WHAT_RECV_NOTIFY, new String[1]);
                            m.sendToTarget();

                            // Both receive loops are queued before listeners get action_mc_created
                            // with result 0 and the handle.
                            sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);

                            Intent i = new Intent("action_mc_created");
                            i.putExtra("extra_create_result", status);
                            i.putExtra("extra_context", mc.mHMC);
                            mc.sendBroadcast(i);

                        } else {
                            // Any other code, such as a negative offset error, is broadcast as the
                            // create result.
                            Intent i = new Intent("action_mc_created");
                            i.putExtra("extra_create_result", status);
                            i.putExtra("extra_context", mc.mHMC);
                            mc.sendBroadcast(i);

                            Log.w(TAG, String.format("getConnectStatus result : %d", status));

                            if (mc.mInfo.mAutoReconnect) {
                                sendEmptyMessageDelayed(WHAT_CREATE, 1000);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
                case WHAT_CREATE: {
                    // create() frees any existing handle first; on success the probe message
                    // carries arg1 = WHAT_CREATE and arg2 = the result, and on failure WHAT_ERROR
                    // carries the same pair.
                    int result = mc.create();
                    if (result == E_OK) {
                        Message m = obtainMessage(WHAT_PROB_CREATE, msg.what, result);
                        m.sendToTarget();
                    } else {
                        Message m = obtainMessage(WHAT_ERROR, msg.what, result);
                        m.sendToTarget();
                    }
                }
                break;
                case WHAT_DESTORY: {
                    // delete is synchronized on the MC, so it waits for any create, sendRequest or
                    // sendRequestNoResponse running on another thread.
                    mc.delete();
                }
                break;
                case WHAT_ERROR: {
                    // arg2 holds the error code and arg1 the message kind that failed, hence the
                    // swapped argument order.
                    onErrorOccur(msg.arg2, msg.arg1);
                }
                break;
                case WHAT_RECV_NOTIFY: {
                    // The same one-element array is passed through every round of this poll;
                    // element 0 receives the notification text.
                    String msgBody[] = (String[]) msg.obj;
                    int result = 0;
                    try {
                        result = mc.recvNotify(msgBody);
                        // When plain recvNotify has nothing, recvNotifyEx is tried with a type
                        // slot that is not read afterwards; its result then decides the branch.
                        if (result == E_WOULDBLOCK) {
                            int[] type = new int[]{0};
                            result = mc.recvNotifyEx(type, msgBody);
                        }

                        // E_OK re-queues at once to drain any backlog, E_WOULDBLOCK retries after
                        // 100 ms, and any other code is handled as a broken channel; an
                        // IOException means the handle was deleted.
                        if (result == E_OK) {
                            onEventOccur(msgBody[0]);
                            // Cleared before the array is reused, so an old body is not carried
                            // into the next round.
                            msgBody[0] = null;
                            Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
                            m.sendToTarget();
                        } else if (result == E_WOULDBLOCK) {
                            Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
                            sendMessageDelayed(m, 100);
                        } else {
                            channelBroken(mc, result);
                        }
                    } catch (IOException e) {
                        channelBroken(mc, result);
                        e.printStackTrace();
                    }
                }
                break;
                case WHAT_RECV_RESPONSE: {
                    Log.d(TAG_RSP, String.format("receiving %d's response!", msg.arg1));
                    String[] msgBody = new String[1];
                    try {
                        // The transaction ID comes in arg1 of the message posted by
                        // requestWithResponse, and each pending ID is polled every 100 ms.
                        int result = mc.recvResponse(msg.arg1, msgBody);
                        RequestResponseInfo info;
                        synchronized (mc.mArray) {
                            info = mc.mArray.get(msg.arg1);
                        }
                        if (result == E_WOULDBLOCK) {
                            // No entry means the request was removed from mArray, as delete does
                            // when it clears the map, so the native transaction is cancelled and
                            // polling for it stops.
                            if (info == null) {
                                mc.cancelResponse(msg.arg1);
                                Log.i(TAG_RSP, String.format("response %d is canceled!!!!", msg.arg1));
                                break;
                            }
                            Message m = obtainMessage(WHAT_RECV_RESPONSE, msg.arg1, 0);
                            sendMessageDelayed(m, 100);
                        } else {
                            if (info != null) {
                                // Stores the code, and the body only on 0, then wakes the
                                // requester; the requester still holds this monitor until its
                                // wait() releases it, so this notify cannot come before the wait.
                                synchronized (info) {
                                    info.mErrorCode = result;
                                    if (result == 0) {
                                        info.mMsgResp = msgBody[0];
                                    }
                                    info.notify();

                                    Log.i(TAG_RSP, String.format("response %d is fetched!!!!", msg.arg1));
                                }
                            } else {
                                Log.i(TAG, String.format("recvResponse is canceled by user: %d", msg.arg1));
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }

        /**
         * Broadcasts action_channel_broken, drops pending polls, and queues WHAT_DESTORY so the
         * handle is freed on this thread; with auto-reconnect, WHAT_CREATE follows one second
         * later.
         */
        private void channelBroken(MC mc, int result) {
            Log.e(TAG, String.format("recvNotifyError:%d, try reconnect.", result));

            Intent i = new Intent("action_channel_broken");
            i.putExtra("extra_context", mc.mHMC);
            mc.sendBroadcast(i);

            removeMessages(WHAT_ONELAN_LOOP);
            removeMessages(WHAT_RECV_NOTIFY);
            removeMessages(WHAT_RECV_RESPONSE);
            sendEmptyMessage(WHAT_DESTORY);

            if (mc.mInfo.mAutoReconnect) {
                sendEmptyMessageDelayed(WHAT_CREATE, 1000);
            }
        }

        /**
         * Empty hook for subclasses; startLoop constructs a plain MCHandler, so with this class
         * nothing reacts to WHAT_ERROR.
         */
        protected void onErrorOccur(int errorCode, int what) {
            //错误回调，默认不处理
        }

        /**
         * A set listener takes precedence; otherwise the body goes out as a local broadcast tagged
         * with the handle.
         */
        protected void onEventOccur(String msgBody) {
            MC mc = mMCRef.get();
            if (mc != null) {
                OnEventListener l = mc.mOnEventListener;
                if (l != null) {
                    l.onEvent(msgBody);
                } else {
                    Intent i = new Intent("action_receive_event");
                    i.putExtra("extra_context", mc.mHMC);
                    i.putExtra("extra_event_body", msgBody);
                    mc.sendBroadcast(i);
                }
            }
        }
    }

    /**
     * One pending request; the instance is also the monitor its requester waits on, and mMsgResp
     * is filled only when the result is 0.
     */
    public static class RequestResponseInfo {
        public RequestResponseInfo(byte dstType, String dstID, String msgReq) {
            mDstType = dstType;
            mDstID = dstID;
            mMsgReq = msgReq;
        }

        int mErrorCode = 0;
        byte mDstType;
        String mDstID;
        String mMsgReq;
        String mMsgResp;
    }

    /**
     * Maps transaction IDs to pending requests; each access locks the array itself, because the
     * requester and handler threads both use it.
     */
    SparseArray<RequestResponseInfo> mArray = new SparseArray<>();
    private Context mContext;

    /**
     * Defaults to auto-reconnect on and empty user data.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean fixAddr) {
        this(context, addr, port, usr, binPwdHash, epid, clientType, fixAddr, true);
    }

    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean fixAddr, boolean autoReconnect) {
        this(context, addr, port, usr, binPwdHash, epid, clientType, "", fixAddr, autoReconnect);
    }

    /**
     * Unlike the overloads without user data, this one defaults auto-reconnect to off.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, String cpszUserData, boolean fixAddr) {
        this(context, addr, port, usr, binPwdHash, epid, clientType, cpszUserData, fixAddr, false);
    }

    /**
     * Keeps only the application context, so broadcasts do not hold an Activity; no native handle
     * exists until startLoop or create() runs.
     */
    public MC(Context context, String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, String cpszUserData, boolean fixAddr, boolean autoReconnect) {
        mContext = context.getApplicationContext();

        mInfo = new MCInfo();
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mInfo.mUsr = usr;
        System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
        mInfo.mEpid = epid;
        mInfo.mClientType = clientType;
        mInfo.mFixAddr = fixAddr;
        mInfo.mAutoReconnect = autoReconnect;
        mInfo.mCpszUserData = cpszUserData;
    }

    /**
     * Broadcasts stay inside the app through LocalBroadcastManager; the result is false with no
     * context or when no receiver matched.
     */
    private boolean sendBroadcast(Intent i) {
        if (mContext != null) {
            return LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
        }
        return false;
    }

    public void setOnEventListener(OnEventListener l) {
        mOnEventListener = l;
    }

    public MCInfo getInfo() {
        return mInfo;
    }

    /**
     * Removes only the queued poll message; a poll being handled at that moment re-queues itself
     * afterwards.
     */
    public void stopRecvNotify() {
        mHandler.removeMessages(MCHandler.WHAT_RECV_NOTIFY);
    }

    /**
     * Uses mHandler, which only startLoop sets; each call starts one more poll chain with its own
     * array.
     */
    public void startRecvNotify() {
        Message m = mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]);
        m.sendToTarget();
    }

    /**
     * Clears every queued message and callback, then one second later frees and recreates the
     * handle from the stored mInfo values. It bypasses delete(), so mArray and mStatus are left as
     * they are, and on success it queues the connect probe.
     */
    private void tryAutoReconnect() {
        if (mInfo.mAutoReconnect) {
            final Handler handler = mHandler;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Delete(mHMC);
                        mHMC = 0;
                        int[] hMC = new int[1];
                        int result = llCreate(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid, "", mInfo.mClientType, mInfo.mCpszUserData, 1, mInfo.mFixAddr ? 1 : 0, "", hMC);
                        if (result == E_OK) {
                            mHMC = hMC[0];
                            mInfo.mHMC = mHMC;
                            Message m = handler.obtainMessage(MCHandler.WHAT_PROB_CREATE, 0, 0);
                            m.sendToTarget();
                        } else {
                            Log.w(TAG, String.format("llCreate result :%d.", result));
                        }
                    }
                }, 1000);
            }
        }
    }

    public int create() {
        return create(mInfo.mAddr, mInfo.mPort, mInfo.mUsr, mInfo.mBinPwdHash, mInfo.mEpid, mInfo.mClientType, mInfo.mFixAddr);
    }

    @Override
    public void startLoop() {
        // The looper thread runs at background priority.
        mHandleThread = new HandlerThread(TAG) {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                super.run();
            }

            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();

                // Created here so the Handler binds to this thread's looper; notify releases
                // startLoop, which waits on the same MC monitor.
                MC.this.mHandler = new MCHandler(MC.this);
                synchronized (MC.this) {
                    MC.this.notify();
                }
            }
        };
        mHandleThread.start();
        Thread.yield();
        synchronized (this) {
            // The loop ends as soon as mHandler is set, even if the notify came before this wait;
            // an interrupt is logged and the wait continues.
            while (mHandler == null) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // A positive mStatus means an earlier connect succeeded, so the existing handle is reused
        // and only the polls restart; otherwise a fresh create is queued.
        if (isLogined()) {
            Message m = mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1]);
            m.sendToTarget();
            mHandler.sendEmptyMessageDelayed(MCHandler.WHAT_ONELAN_LOOP, 1000);
        } else {
            mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
        }

    }

    /**
     * Queues WHAT_DESTORY before quitting, so the handle is freed on the handler thread:
     * quitSafely still runs messages already due, and before API 18 posting quit after it gives
     * the same order.
     */
    @TargetApi(18)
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
            // From here on requestWithResponse throws IOException; the quit runnable keeps its own
            // reference to the thread.
            mHandler = null;
            mHandleThread.interrupt();
            mHandleThread = null;
        }
    }

    @Override
    public void stopLoop() throws InterruptedException {
        if (mHandleThread != null) {
            mHandler = null;
            mHandleThread.quit();
            mHandleThread.interrupt();
            mHandleThread.join();
        }
    }

    @Override
    public int requestWithResponse(byte dstType, String dstID, String[] msgBody) throws InterruptedException, IOException {
        int result;
        final Handler hd = mHandler;
        if (hd != null) {
            int[] tranID = new int[1];
            if (dstID == null) {
                dstID = "";
            }

            result = sendRequest(dstType, dstID, msgBody[0], tranID);

            if (result != MC.E_OK) {
                Log.w(TAG_REQ, String.format("send request error! code : %d\n%s", result, msgBody[0]));
                return result;
            }

            RequestResponseInfo value = new RequestResponseInfo(dstType, dstID, msgBody[0]);
            // Preset so a wake-up that brings no handler result reports a timeout.
            value.mErrorCode = MC.E_REQTIMEOUT;

            synchronized (mArray) {
                mArray.append(tranID[0], value);
            }


            // Posting the poll while holding value's monitor keeps the handler's notify from
            // running before wait(); wait has no timeout, so only the handler or delete() ends it.
            synchronized (value) {
                Message msg = hd.obtainMessage(MCHandler.WHAT_RECV_RESPONSE, tranID[0], 0);
                msg.sendToTarget();
                Log.i(TAG_REQ, String.format("request : %d is send", tranID[0]));

                value.wait();
            }
            // If delete cleared the map first, the result is E_REQTIMEOUT; otherwise the entry is
            // removed, and a non-zero stored code is returned or the response replaces msgBody[0].
            synchronized (mArray) {
                RequestResponseInfo info = mArray.get(tranID[0]);
                if (info != null) {
                    mArray.remove(tranID[0]);
                    if (info.mErrorCode != 0) {
                        result = info.mErrorCode;
                    } else {
                        msgBody[0] = info.mMsgResp;
                    }
                } else {
                    result = MC.E_REQTIMEOUT;
                }
            }
        } else {
            throw new IOException("not a valid channel!!!");
        }

        return result;
    }

    /**
     * Matches the extra_context value carried by this channel's broadcasts.
     */
    public boolean isMyContext(int context) {
        return mHMC == context;
    }

    @Override
    public synchronized void delete() {
        if (mHMC != 0) {
            synchronized (mArray) {
                for (int i = 0; i < mArray.size(); i++) {
                    RequestResponseInfo rri = mArray.valueAt(i);
                    synchronized (rri) {
                        rri.notify();
                    }
                }
                mArray.clear();
            }
            Delete(mHMC);
            mHMC = 0;
            mInfo.mStatus = 0;
        }
    }

    /**
     * Frees any current handle first. The native create gets heartbeat 1, empty contact IP and
     * priv, and the user data already in mInfo. Parameters are written to mInfo only on success,
     * so a failure leaves the old values for the next retry.
     */
    public synchronized int create(String addr, int port, String usr, byte[] binPwdHash, String epid, String clientType, boolean fixAddr) {
        delete();
        int[] hMC = new int[1];
        int result = llCreate(addr, port, usr, binPwdHash, epid, "", clientType, mInfo.mCpszUserData, 1, fixAddr ? 1 : 0, "", hMC);
        if (result == E_OK) {
            mHMC = hMC[0];

            mInfo.mHMC = mHMC;
            mInfo.mAddr = addr;
            mInfo.mPort = port;
            mInfo.mUsr = usr;
            System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
            mInfo.mEpid = epid;
            mInfo.mClientType = clientType;
            mInfo.mFixAddr = fixAddr;
        } else {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * Applies to the current handle only; create does not reapply it to a new handle.
     */
    public void setRequestTimeOut(int timeOutMillis) throws IOException {
        checkValid();

        llSetRequestTimeOut(mHMC, timeOutMillis);
    }

    public void setMaxSendListLen(int size) throws IOException {
        checkValid();

        llSetMaxSendListLen(mHMC, size);
    }

    /**
     * Same offset mapping as create: native 2 becomes 3002, native -5 becomes -3005.
     */
    public int run() throws IOException {
        checkValid();

        int result = llRun(mHMC);
        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    public int getConnectStatus() throws IOException {
        checkValid();
        // 0 means connected: platform details are read and mStatus rises, which makes isLogined
        // true.
        int result = llGetConnectStatus(mHMC);
        if (result == 0) {
            initMCInfo();

            mInfo.mStatus++;
        }
        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    private void initMCInfo() {
        boolean[] bool = new boolean[1];
        // verifySuccessed turns any non-zero native result into a RuntimeException, which the
        // probe handler's catch clauses do not cover.
        verifySuccessed(llGetIsPlatform(mHMC, bool));
        mInfo.mIsPlatform = bool[0];
        int[] priority = new int[1];
        verifySuccessed(llGetPriority(mHMC, priority));
        mInfo.mPriority = priority[0];

        if (mInfo.mIsPlatform) {
            int[] userIdx = new int[1];
            verifySuccessed(llGetUserIndex(mHMC, userIdx));

            // Written big-endian (ByteBuffer's default) and read little-endian, which reverses the
            // bytes: 1 (0x00000001) becomes 16777216 (0x01000000).
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.putInt(0, userIdx[0]);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            mInfo.mUsrIdx = buffer.getInt(0);

            String buf[] = new String[1];
            // The CUID is fetched only for platform endpoints; otherwise mCuid keeps its previous
            // value.
            verifySuccessed(llGetCUID(mHMC, buf));

            mInfo.mCuid = buf[0];
        }
    }

    private boolean isLogined() {
        return mInfo.mStatus > 0;
    }

    public String getAddress() {
        return mInfo.mAddr;
    }

    public int getPort() {
        return mInfo.mPort;
    }

    public void setIA(boolean bIA) {
        mInfo.mIA = bIA;
    }

    @Override
    public boolean isPlatform() throws IOException {
        checkValid();

        return mInfo.mIsPlatform;
    }

    @Override
    public String getEPID() throws IOException {
        checkValid();

        return mInfo.mEpid;
    }

    @Override
    public int getPriority() throws IOException {
        checkValid();

        return mInfo.mPriority;
    }

    public int getUserIdx() throws IOException {
        checkValid();

        return mInfo.mUsrIdx;
    }

    public String getCUID() throws IOException {
        checkValid();

        return mInfo.mCuid;
    }

    public int getHMC() throws IOException {
        checkValid();
        return mInfo.mHMC;
    }

    /**
     * Synchronized on the MC, so it cannot overlap create or delete; tranID[0] receives the ID
     * that later keys mArray.
     */
    public synchronized int sendRequest(byte dstType, String dstID, String msgBody, int[] tranID) throws IOException {
        checkValid();
        int result = llSendRequest(mHMC, dstType, dstID, msgBody, tranID);
        if (result != 0) {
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
        checkValid();
        int result = llSendRequestNoResponse(mHMC, dstType, dstID, msgBody);
        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    public void cancelResponse(int tranID) throws IOException {
        checkValid();
        llCancelResponse(mHMC, tranID);
    }

    public int recvResponse(int tranID, String[] msgBody) throws IOException {
        checkValid();
        int result = llRecvResponse(mHMC, tranID, msgBody);
        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * Receives the next response of any transaction and writes its ID to tranID[0].
     */
    public int recvResponseNOTranID(int[] tranID, String[] msgBody) throws IOException {
        checkValid();
        int result = llRecvResponseNoTransID(mHMC, tranID, msgBody);
        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    public int recvNotify(String[] msgBody) throws IOException {
        checkValid();

        int result = llRecvNotify(mHMC, msgBody);
        if (result != 0) {
            if (result < 0) {
                // Only a negative native result lowers mStatus, before offsetting: native -10
                // decrements it and returns -3010.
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

    public int recvNotifyEx(int[] type, String[] msgBody) throws IOException {
        checkValid();

        int result = llRecvNotifyEx(mHMC, type, msgBody);
        if (result != 0) {
            if (result > 0) {
                result += E_OFFSET;
            } else {
                result -= E_OFFSET;
            }
        }
        return result;
    }

    /**
     * An mHMC of 0 means no live handle, both before the first create and after delete; every
     * wrapper checks it before a native call.
     */
    private void checkValid() throws IOException {
        if (mHMC == 0) {
            throw new IOException("channel is deleted!");
        }
    }

    /**
     * Used only for the platform-detail reads in initMCInfo.
     */
    private void verifySuccessed(int result) {
        if (result != E_OK) {
            throw new RuntimeException(String.format("result is : %d", result));
        }
    }

    private static native int Startup();

    private static native void Cleanup();

    private static native int GetDNSStatus(int hMC);

    /**
     * Writes the new handle to hMC[0]; every caller passes heartbeat 1 and empty ContactIP and
     * priv.
     */
    private static native int llCreate(String DNSName, int DNSPort, String usr, byte[] binKeyHash, String epid, String ContactIP, String clientType, String cpszUserData, int bHeartbeat, int nFixAddp, String priv, int[] hMC);

    private static native int llGetConnectStatus(int hMC);

    private static native void Delete(int hMC);

    private static native int llRun(int hMC);

    private static native int llGetIsPlatform(int hMC, boolean[] pbIsPlatfom);

    private static native int llGetEPID(int hMC, String[] ppszEPID);

    private static native int llGetPriority(int hMC, int[] pnPriority);

    private static native int llGetUserIndex(int hMC, int[] pnUserIdx);

    private static native int llGetCUID(int hMC, String[] pCUID);

    private static native int llSendRequest(int nHMC, byte cEPType, String pszDest, String pMsg, int[] pnTranID);

    private static native int llSendRequestNoResponse(int nHMC, byte cEPType, String pszDest, String pMsg);

    private static native int llRecvResponse(int nHMC, int nTranID, String[] ppMsg);

    private static native int llRecvResponseNoTransID(int nHMC, int[] pnTranID, String[] ppMsg);

    private static native int llRecvNotify(int nHMC, String[] ppMsgNotify);

    private static native int llRecvNotifyEx(int nHMC, int[] pcType, String[] ppMsgNotify);

    private static native void llCancelResponse(int hMC, int transaction);

    private static native void llSetMaxSendListLen(int hMC, int nMaxMsgListLen);

    private static native void llSetRequestTimeOut(int hMC, int nTimeOut);

    /**
     * Native handle, 0 when none exists; create and delete change it under the MC monitor.
     */
    private int mHMC;
    private HandlerThread mHandleThread;
    /**
     * Non-null only between startLoop and a stop call; requestWithResponse copies it into a local
     * before use.
     */
    private Handler mHandler;
    private MCInfo mInfo;
    private OnEventListener mOnEventListener;
}
