/*
 * Wraps a native message channel behind the TSChannel interface. A native handle from llCreate
 * carries requests, responses and notifications, and every nonzero native status is pushed 3000
 * further from zero. startLoop starts a background HandlerThread whose MCHandler creates the
 * channel and probes its connection status. Once connected, it keeps polling notifications and
 * runs a one-second BCC.loop tick, and it rebroadcasts results as local broadcasts.
 * requestWithResponse sends on the caller's thread and parks a RequestResponseInfo in mArray under
 * its transaction id. It then waits up to 30 seconds while the handler polls for the reply and
 * notifies it.
 */
package com.melraro.channel;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.melraro.log.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MCS implements TSChannel {

	/**
	 * Holds the parameters used to rebuild the native channel; create() and tryAutoReconnect read
	 * them back from here.
	 */
	public static class MCInfo implements Cloneable {
		public String mAddr;
		public int mPort;
		public String mUsr;
		public byte[] mBinPwdHash = new byte[16];
		public String mEpid;
		public boolean mFixAddr;

		@Override
		public Object clone() throws CloneNotSupportedException {
			MCInfo info = (MCInfo) super.clone();
			// Object.clone copies only the array reference, so a fresh 16-byte array is filled and
			// the clone and original hold separate hashes.
			info.mBinPwdHash = new byte[16];
			System.arraycopy(mBinPwdHash, 0, info.mBinPwdHash, 0, 16);
			return info;
		}
	}

	private static final String TAG = "MCS";
	private static final String TAG_NATIVE = "MCS_NAT";
	private static final String TAG_REQ = "MC_REQ";
	private static final String TAG_RSP = "MC_RSP";

	static {
		// Loads the native library when the class is initialized, before any native method below
		// can be called.
		System.loadLibrary("TSChannel");
	}

	private static native void Startup(boolean debug);

	private static native void Cleanup();

	private static native int llCreate(String addr, int port, byte[] binPwdHash,
			String epid, boolean fixAddr, int[] hMC);

	private static native void Delete(int hMC);

	private static native int llRun(int hMC);

	private static native int llGetConnectStatus(int hMC);

	private static native int llSendRequest(int hMC, byte dstType,
			String dstID, String msgBody, int[] tranID);

	private static native int llSendRequestNoResponse(int hMC, byte dstType,
			String dstID, String msgBody);

	private static native void llCancelResponse(int hMC, int tranID);

	private static native int llRecvResponse(int hMC, int tranID, String[] msgBody);

	private static native int llRecvNotify(int hMC, String[] msgBody);

	private static native void AddShareParam(int hMC, String epid);
	private static native void RemoveShareParam(int hMC, String epid);

	private static native int GetShareParam(int hMC, String puid, String[] epid);

	private static native int SharePU(int hMC, String puid, String epid);

	private static native int CancelSharePU(int hMC, String puid, String epid);

	private static native int RefuseSharePU(int hMC, String puid);

	/**
	 * Initializes the native side, then opens log_path in append mode when it is given; if opening
	 * fails, the stack trace is printed and native logs keep going to logcat.
	 */
	public static void startUp(boolean debug, String log_path) {
		Startup(debug);
		if(!TextUtils.isEmpty(log_path)) {
			try {
				sLOG_OS = new FileOutputStream(log_path, true);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When non-null, native log lines go to this file instead of logcat.
	 */
	private static FileOutputStream sLOG_OS;
	// called from native code
	private static void onLogFromNative(int priority, String msg) {
		// When writing to the file, the priority is dropped and each message is written as
		// platform-default bytes followed by a newline.
		if(sLOG_OS == null) {
			android.util.Log.println(priority, TAG_NATIVE, msg);
		} else {
			try {
				sLOG_OS.write(msg.getBytes());
				sLOG_OS.write("\n".getBytes());

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static final int E_OK = 0;

	/**
	 * Native codes are shifted by E_OFFSET, so these match native 3 and 1; E_REQTIMEOUT is also
	 * the preset error of a waiting request that gets no reply.
	 */
	public static final int E_REQTIMEOUT = 3003;
	public static final int E_WOULDBLOCK = 3001;

	public static final int E_UNREACHABLE = -3010;

	/**
	 * Added to positive native codes and subtracted from negative ones, so 5 becomes 3005 and -2
	 * becomes -3002; zero stays E_OK.
	 */
	private static final int E_OFFSET = 3000;

	private final Context mContext;
	private MCInfo mInfo;

	/**
	 * Re-applied with AddShareParam each time a native handle is created, so shares carry over a
	 * re-create.
	 */
	private List<String> mSharedEPIDs = new ArrayList<String>();

	public MCS(Context c, String addr, int port, String usr, byte[] binPwdHash,
			String epid, boolean fixAddr) {
		// The application context is kept rather than the caller's; binPwdHash needs at least 16
		// bytes or arraycopy throws.
		mContext = c.getApplicationContext();
		MCInfo info = new MCInfo();
		info.mAddr = addr;
		info.mPort = port;
		info.mUsr = usr;
		info.mFixAddr = fixAddr;
		System.arraycopy(binPwdHash, 0, info.mBinPwdHash, 0, 16);
		info.mEpid = epid;

		mInfo = info;
	}

	/**
	 * Zero means no native channel, which checkValid relies on; volatile because the handler
	 * thread writes it while callers read it.
	 */
	private volatile int mNativeHandle;
	/**
	 * Set true by getConnectStatus on success and cleared when notify polling fails; reconnects
	 * are attempted only while it is false.
	 */
	private volatile boolean mLogined = false;

	private BroadcastReceiver mNetworkInfoReceiver;

	private HandlerThread mHandleThread;
	private Handler mHandler;

	/**
	 * Only when not logged in and a network is connected, this clears pending handler messages and
	 * waits one second. It then deletes the old handle, creates a new one from mInfo, re-adds the
	 * shared EPIDs and posts WHAT_PROB_CREATE to resume probing.
	 */
	private void tryAutoReconnect() {
		if (!isLogined()) {
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isConnected()) {
				synchronized (this) {
					Handler handler = mHandler;
					if (handler != null) {
						// Dropping queued messages keeps the old polling loops from running
						// against the handle that is about to be replaced.
						handler.removeCallbacksAndMessages(null);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								synchronized (MCS.this) {
									Delete(mNativeHandle);
									mNativeHandle = 0;
								}
								// create

								int[] hMC = new int[1];
								int result = llCreate(mInfo.mAddr, mInfo.mPort,
										mInfo.mBinPwdHash, mInfo.mEpid,
										mInfo.mFixAddr, hMC);
								// On a nonzero result nothing is posted, so no polling resumes
								// until another connectivity change calls this again.
								if (result == 0) {
									mNativeHandle = hMC[0];
									for (String epid : mSharedEPIDs) {
										AddShareParam(mNativeHandle, epid);
									}
									Message m = handler
											.obtainMessage(
													MCHandler.WHAT_PROB_CREATE,
													0, 0);
									m.sendToTarget();
								}

							}
						}, 1000);
					}

				}

			}
		}
	}

	/**
	 * The list is updated even without a handle, so the EPID is applied at the next create.
	 */
	public void addSharedEPID(String sharedEpid) {
		mSharedEPIDs.add(sharedEpid);
		if (mNativeHandle != 0) {
			AddShareParam(mNativeHandle, sharedEpid);
		}
	}

	public void removeSharedEPID(String sharedEpid) {
		mSharedEPIDs.remove(sharedEpid);
		if (mNativeHandle != 0) {
			RemoveShareParam(mNativeHandle, sharedEpid);
		}
	}

	/**
	 * Delivers only inside the app process; returns false when no receiver matched.
	 */
	private boolean sendBroadcast(Intent i) {
		if (mContext != null) {
			return LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
		} else {
			return false;
		}
	}

	/**
	 * start a thread to handle mc
	 */
	@Override
	public void startLoop() {

		// Runs the looper at background priority and calls delete() once the looper quits,
		// releasing the native handle on this thread.
		mHandleThread = new HandlerThread("MC") {
			@Override
			public void run() {
				android.os.Process.
				setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				super.run();
				delete();
			}

			@Override
			protected void onLooperPrepared() {
				super.onLooperPrepared();
				// The handler must be built here, on the new looper's thread; notify wakes
				// startLoop waiting on the same monitor.
				mHandler = new MCHandler(MCS.this);
				synchronized (MCS.this) {
					MCS.this.notify();
				}
			}
		};

		// The thread is started while this monitor is held, so the notify in onLooperPrepared
		// cannot fire before wait begins; the loop also absorbs spurious wakeups.
		synchronized (this) {
			mHandleThread.start();
			Thread.yield();
			while (mHandler == null) {

				try {
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// With an existing handle polling resumes directly; otherwise WHAT_CREATE builds the
		// channel first.
		if (mNativeHandle != 0) {
			mHandler.obtainMessage(MCHandler.WHAT_RECV_NOTIFY, new String[1])
					.sendToTarget();

			mHandler.sendEmptyMessageDelayed(MCHandler.WHAT_ONELAN_LOOP, 1000);
		} else {
			mHandler.sendEmptyMessage(MCHandler.WHAT_CREATE);
		}

	}

	/**
	 * Queues WHAT_DESTORY and ends the looper only after messages already queued have run:
	 * quitSafely on API 18 and up, otherwise a posted quit. Both fields are cleared at once, so
	 * requestWithResponse throws IOException from then on.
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
	 * stop the looper
	 *
	 * @throws InterruptedException
	 */
	@Override
	public void stopLoop() throws InterruptedException {
		// Quits immediately, dropping pending messages, and joins the thread, whose run() then
		// calls delete().
		if (mHandleThread != null) {
			mHandler = null;
			mHandleThread.quit();
			mHandleThread.interrupt();
			mHandleThread.join();
		}
	}

	/**
	 * msgBody[0] carries the request in and the response out, and it is replaced only on success.
	 * Failures return the send error, the stored error code or E_REQTIMEOUT.
	 */
	@Override
	public int requestWithResponse(byte dstType, String dstID,
			String[] msgBody) throws InterruptedException, IOException {
		Handler handler = mHandler;
		if (handler == null) {
			throw new IOException("not a valid channel!!!");
		}

		
		int[] tranID = new int[1];
		if(dstID == null) {
			dstID = "";
		}
		int result = sendRequest(dstType, dstID, msgBody[0], tranID);
		if (result != E_OK) {
			Log.w(TAG_REQ, String.format("send request error! code : %d",
					result));
		} else {
			RequestResponseInfo value = new RequestResponseInfo(dstType,
					dstID, msgBody[0]);
			// Preset so that an entry still unanswered when the wait ends reports a timeout.
			value.mErrorCode = E_REQTIMEOUT;
			synchronized (mArray) {
				mArray.append(tranID[0], value);
			}
			// The message is sent while value's lock is held, so the handler's notify, which needs
			// that lock, cannot be lost before wait starts.
			synchronized (value) {
				Message msg = handler.obtainMessage(
						MCHandler.WHAT_RECV_RESPONSE, tranID[0], 0);
				msg.sendToTarget();
				Log.i(TAG_REQ, String.format("request : %d is send", tranID[0]));
				value.wait(30 * 1000);
			}

			// Removing the entry also tells a handler still polling this id to cancel. A missing
			// entry means delete() cleared the map.
			synchronized (mArray) {
				RequestResponseInfo info = mArray.get(tranID[0]);

				if (info != null) {
					mArray.remove(tranID[0]);
					if (info.mErrorCode != E_OK) {
						result = info.mErrorCode;
						Log.w(TAG_RSP,
								String.format(
										"recv  resp %d error! code : %d",
										tranID[0], result));
					} else {
						msgBody[0] = info.mMsgResp;
						Log.d(TAG_RSP,
								String.format("resp %d recvd,\n%s", tranID[0],
										info.mMsgResp));
					}
				} else {
					result = E_REQTIMEOUT;
				}
			}
		}
		return result;
	}

	/**
	 * Lets receivers match a broadcast's extra_context against the current handle.
	 */
	public boolean isMyContext(int context) {
		return mNativeHandle == context;
	}

	@Override
	public synchronized void delete() {

		if (mNativeHandle != 0) {

			if (mNetworkInfoReceiver != null) {
				mContext.unregisterReceiver(mNetworkInfoReceiver);
			}

			synchronized (mArray) {
				for (int i = 0; i < mArray.size(); ++i) {
					RequestResponseInfo rri = mArray.valueAt(i);
					synchronized (rri) {
						rri.notify();
					}
				}
				mArray.clear();
			}

			Delete(mNativeHandle);
			mNativeHandle = 0;
		}
	}

	private synchronized boolean isLogined() {
		return mLogined;
	}

	/**
	 * On success, stores the handle, copies the parameters into mInfo, registers a connectivity
	 * receiver and re-adds the shared EPIDs. On failure, returns the shifted code, e.g. native 2
	 * becomes 3002.
	 */
	public int create(String addr, int port, byte[] binPwdHash, String epid,
			boolean fixAddr) {
		int[] hMC = new int[1];
		int result = llCreate(addr, port, binPwdHash, epid, fixAddr, hMC);

		if (result == E_OK) {
			mNativeHandle = hMC[0];
			mInfo.mAddr = addr;
			mInfo.mPort = port;
			mInfo.mUsr = "admin";
			System.arraycopy(binPwdHash, 0, mInfo.mBinPwdHash, 0, 16);
			mInfo.mEpid = epid;
			mInfo.mFixAddr = fixAddr;

			// A change to a connected network while not logged in schedules a re-create; a lost
			// network is only logged.
			mNetworkInfoReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							ConnectivityManager.CONNECTIVITY_ACTION)) {

						ConnectivityManager cm = (ConnectivityManager) mContext
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo ni = cm.getActiveNetworkInfo();
						boolean connected = ni != null && ni.isConnected();
						if (!connected) {
							Log.i(TAG_REQ, "connection lost...");
						}
						else {
							if (!isLogined()) {
								tryAutoReconnect();
							}
						}
					}
				}
			};
			IntentFilter inf = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mNetworkInfoReceiver, inf);

			for (String ep : mSharedEPIDs) {
				AddShareParam(mNativeHandle, ep);
			}

		} else if (result > 0) {
			result += E_OFFSET;
		} else {
			result -= E_OFFSET;
		}
		return result;
	}

	public int create() {
		return create(mInfo.mAddr, mInfo.mPort, mInfo.mBinPwdHash,
				mInfo.mEpid, mInfo.mFixAddr);
	}

	/**
	 * Each wrapper checks the handle first, so a deleted channel surfaces as IOException instead
	 * of a native call with handle zero.
	 */
	public int run() throws IOException {
		checkValid();
		int result = llRun(mNativeHandle);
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
	 * Success marks the channel as logged in; WHAT_PROB_CREATE repeats this call every 100 ms
	 * while it returns E_WOULDBLOCK.
	 */
	public int getConnectStatus() throws IOException {
		checkValid();
		int result = llGetConnectStatus(mNativeHandle);
		if (result != E_OK) {
			if (result > 0) {
				result += E_OFFSET;
			} else {
				result -= E_OFFSET;
			}
		} else {
			synchronized (this) {
				mLogined = true;
			}
		}
		return result;
	}

	@Override
	public boolean isPlatform() throws IOException {
		// This channel always reports itself as a platform channel, with no EPID and priority
		// zero.
		return true;
	}

	@Override
	public String getEPID() throws IOException {
		return null;
	}

	@Override
	public int getPriority() throws IOException {
		return 0;
	}

	public int getUserIdx() throws IOException {
		return 0;
	}

	public String getCUID() throws IOException {
		return "";
	}

	/**
	 * Synchronized so native sends don't overlap each other or delete(); tranID[0] receives the id
	 * used as the mArray key.
	 */
	public synchronized int sendRequest(byte dstType, String dstID, String msgBody,
			int[] tranID) throws IOException {
		checkValid();
		int result = llSendRequest(mNativeHandle, dstType, dstID, msgBody,
				tranID);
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
	public synchronized int sendRequestNoResponse(byte dstType, String dstID, String msgBody)
			throws IOException {
		checkValid();
		int result = llSendRequestNoResponse(mNativeHandle, dstType, dstID,
				msgBody);
		if (result != E_OK) {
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
		llCancelResponse(mNativeHandle, tranID);
	}

	/**
	 * msgBody[0] receives the reply; E_WOULDBLOCK means none has arrived yet.
	 */
	public int recvResponse(int tranID, String[] msgBody) throws IOException {
		checkValid();
		int result = llRecvResponse(mNativeHandle, tranID, msgBody);
		if (result != E_OK) {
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
		int result = llRecvNotify(mNativeHandle, msgBody);
		if (result != E_OK) {
			if (result > 0) {
				result += E_OFFSET;
			} else {
				result -= E_OFFSET;
			}
		}
		return result;
	}

	public int getCameraEPID(String puid, String[] epid) {
		// These share calls skip checkValid and return the native code unshifted.
		return GetShareParam(mNativeHandle, puid, epid);
	}

	public int sharePuid(String puid, String epid) {
		return SharePU(mNativeHandle,puid,epid);
	}

	public int cancelSharePuid(String puid, String epid) {
		return CancelSharePU(mNativeHandle,puid,epid);
	}

	public int refuseSharePU(String puid){
		return RefuseSharePU(mNativeHandle, puid);
	}

	private void checkValid() throws IOException {
		if (mNativeHandle == 0) {
			throw new IOException("channel is deleted!");
		}
	}

	/**
	 * A per-request record shared by a waiting caller and the handler, and also the monitor for
	 * their wait and notify.
	 */
	public static class RequestResponseInfo {
		byte mDstType;
		String mDstID;
		String mMsgReq;
		String mMsgResp;
		int mErrorCode = E_OK;

		public RequestResponseInfo(byte dstType, String dstID, String msgReq) {
			mDstType = dstType;
			mDstID = dstID;
			mMsgReq = msgReq;
		}
	}

	/**
	 * Pending requests keyed by transaction id, guarded by its own lock; an entry's presence tells
	 * the handler that the caller is still waiting.
	 */
	SparseArray<RequestResponseInfo> mArray = new SparseArray<RequestResponseInfo>();

	/**
	 * Each case re-posts itself to form a polling loop on the MC thread; the weak reference makes
	 * messages no-ops once the MCS instance is collected.
	 */
	static class MCHandler extends Handler {
		public static final int WHAT_DESTORY = -1;
		public static final int WHAT_ERROR = 0;
		public static final int WHAT_CREATE = 1;
		public static final int WHAT_PROB_CREATE = 2;
		public static final int WHAT_RECV_NOTIFY = 3;
		public static final int WHAT_RECV_RESPONSE = 4;
		private static final int WHAT_ONELAN_LOOP = 5;

		WeakReference<MCS> mMCRef;

		public MCHandler(MCS mc) {
			mMCRef = new WeakReference<MCS>(mc);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MCS mc = mMCRef.get();
			if (mc == null) {
				return;
			}
			switch (msg.what) {
			case WHAT_DESTORY:
				mc.delete();
				break;
			case WHAT_ERROR:
				onErrorOccur(msg.arg2, msg.arg1);
				break;
			case WHAT_CREATE: {
				int result = mc.create();
				if (result == 0) {
					Message m = obtainMessage(WHAT_PROB_CREATE, msg.what,
							result);
					m.sendToTarget();
				} else {
					// A failed create posts WHAT_ERROR, which calls onErrorOccur with the result
					// and WHAT_CREATE; nothing is re-posted.
					obtainMessage(WHAT_ERROR, msg.what, result).sendToTarget();
				}
			}
				break;
			case WHAT_PROB_CREATE:
				try {
					int result = mc.getConnectStatus();
					if (result == MCS.E_WOULDBLOCK) {
						// The sleep blocks the looper for 100 ms between probes, delaying every
						// other queued message too.
						Thread.sleep(100);
						Message m = obtainMessage(WHAT_PROB_CREATE);
						m.sendToTarget();
					} else if (result == 0) {
						// Success starts both notify polling and the one-second tick, then
						// announces action_mc_created with result 0.
						Message m = obtainMessage(WHAT_RECV_NOTIFY,
								new String[1]);
						m.sendToTarget();
						sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);

						Intent i = new Intent("action_mc_created");
						i.putExtra("extra_create_result", result);
						i.putExtra("extra_context",
								mc.mNativeHandle);
						mc.sendBroadcast(i);

					} else {
						Intent i = new Intent("action_mc_created");
						i.putExtra("extra_create_result", result);
						i.putExtra("extra_context",
								mc.mNativeHandle);
						mc.sendBroadcast(i);

						Log.w(TAG,
								String.format("getConnectStatus result : %d",
										result));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case WHAT_RECV_NOTIFY: {
				// The same one-element array travels through the loop and is cleared after each
				// event.
				String[] msgBody = (String[]) msg.obj;
				try {
					int result = mc.recvNotify(msgBody);
					// After an event, polling repeats at once to drain what is queued, and an
					// empty queue is retried after 100 ms. Any other result ends this loop: it
					// marks the channel logged out, broadcasts action_channel_broken and tries to
					// reconnect.
					if (result == E_OK) {
						onEventOccur(msgBody[0]);
						msgBody[0] = null;
						Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
						m.sendToTarget();
					} else if (result == E_WOULDBLOCK) {
						Message m = obtainMessage(WHAT_RECV_NOTIFY, msgBody);
						sendMessageDelayed(m, 100);
					} else {
						synchronized (mc) {
							mc.mLogined = false;
						}

						Intent i = new Intent(
								"action_channel_broken");
						i.putExtra("extra_context",
								mc.mNativeHandle);
						mc.sendBroadcast(i);

						mc.tryAutoReconnect();

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
				break;
			case WHAT_RECV_RESPONSE: {
				Log.d(TAG_RSP,
						String.format("receiving %d's response!", msg.arg1));
				String[] msgBody = new String[1];
				try {
					int result = mc.recvResponse(msg.arg1, msgBody);
					if (result == E_WOULDBLOCK) {
						RequestResponseInfo info;
						synchronized (mc.mArray) {
							info = mc.mArray.get(msg.arg1);
						}
						// No entry means the caller timed out or delete() ran, so the native wait
						// is cancelled instead of polled again.
						if (info == null) {
							mc.cancelResponse(msg.arg1);
							Log.i(TAG_RSP, String.format(
									"response %d is canceled!!!!", msg.arg1));
						} else {

							Message m = obtainMessage(WHAT_RECV_RESPONSE,
									msg.arg1, 0);
							sendMessageDelayed(m, 100);
						}

					} else {
						RequestResponseInfo info;
						synchronized (mc.mArray) {
							info = mc.mArray.get(msg.arg1);
						}

						if (info != null) {
							// Result and response are set under info's lock before notify, so the
							// caller sees them once its wait returns.
							synchronized (info) {
								info.mErrorCode = result;
								if (result == E_OK) {
									info.mMsgResp = msgBody[0];
								}
								info.notify();
								Log.i(TAG_RSP,
										String.format(
												"response %d is fetched!!!!",
												msg.arg1));
							}

						} else {
							Log.w(TAG_RSP,
									String.format(
											"recvResponse is canceled by user: %d",
											msg.arg1));
						}
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
				break;
			case WHAT_ONELAN_LOOP:
				try {
					// The tick stops once the handle is zero, because checkValid throws and no
					// re-post happens.
					mc.checkValid();
					BCC.loop();
					sendEmptyMessageDelayed(WHAT_ONELAN_LOOP, 1000);
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Broadcasts each notification body with the current handle, so receivers can filter it
		 * with isMyContext.
		 */
		protected void onEventOccur(String msgBody) {
			MCS mc = mMCRef.get();
			if (mc != null) {
				Intent i = new Intent("action_receive_event");
				i.putExtra("extra_context", mc.mNativeHandle);
				i.putExtra("extra_event_body", msgBody);
				mc.sendBroadcast(i);
			}

		}

		protected void onErrorOccur(int errorCode, int what) {

		}

	}

	/**
	 * Turns any result other than E_OK into a RuntimeException carrying the code.
	 */
	private void verifySuccessed(int result) {
		if (result != E_OK) {
			throw new RuntimeException(String.format("result is : %d", result));
		}
	}
}
