/*
 * Prepares the stream parameters for a rendering thread and picks how the stream connects to one
 * device, identified by puid. start() runs init() first, which builds mParam from the intent
 * values and restores the connection level from a preferences file for that device. initPullMode()
 * then steps the level down from same-LAN to UPnP to a plain fallback. It writes the chosen
 * address into mParam and broadcasts the resulting mode locally.
 */
package com.melraro.va.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.melraro.channel.BCC;
import com.melraro.va.StreamParam;

public class RendThread extends Thread {

	protected static final String KEY_EXPIRETIME = "expire-time";
	protected static final String KEY_DTCFLAG = "dtc-flag";
	/**
	 * initPullMode lowers mDTCFlag by one for each failed check, so 3 becomes 2 (FLAG_USE_UPNP),
	 * and 2 becomes 1, which matches no check and takes the fallback path.
	 */
	protected static final int FLAG_USE_UPNP = 2;
	protected static final int FLAG_ONE_LAN = 3;
	protected final Context mContext;
	public static final String ACTION_REND_MODE_CHANGED = "action-rend-mode-changed";
	public static final String EXTRA_REND_MODE = "extra-mode";
	protected StreamParam mParam;
	private final String mPuid;
	private final String mFixedAddress;
	protected final SharedPreferences mPullModePref;
	protected int mDTCFlag = FLAG_ONE_LAN;
	protected int mStreamId;
	private final String mNatIP;
	private final int mNatPort;
	public static final String KEY_NAT_IP = "key-nat-ip";
	public static final String KEY_NAT_PORT = "key-nat-port";
	public static final String KEY_FIXED_ADDRESS = "key-fixed-address";
	private final boolean mHWCodecForbided;

	/**
	 * data must be non-null; a missing NAT port reads as 0, which later rules out UPnP.
	 */
	public RendThread(Context context, String thread, String puid, Intent data) {
		super(thread);
		this.mContext = context;
		this.mPuid = puid;
		this.mFixedAddress = data.getStringExtra(KEY_FIXED_ADDRESS);
		this.mHWCodecForbided = data.getBooleanExtra("forbid-hw-on-video", false);
		this.mNatIP = data.getStringExtra(KEY_NAT_IP);
		this.mNatPort = data.getIntExtra(KEY_NAT_PORT, 0);
		this.mPullModePref = context.getSharedPreferences(puid, Context.MODE_PRIVATE);
	}

	protected void init() {
		mParam = new StreamParam();
		mParam.setString("fixed-address", mFixedAddress);
		mParam.setBoolean("forbid-hw-on-video", mHWCodecForbided);
		long expiretime = mPullModePref.getLong(KEY_EXPIRETIME, 0);
		// An expiry in the past, or 0 when none was stored, resets the level to FLAG_ONE_LAN, and
		// only the never-stored case writes it back; before expiry the stored level is reused.
		if (expiretime < System.currentTimeMillis()) {
			if (expiretime == 0) {
				mPullModePref.edit().putInt(KEY_DTCFLAG, FLAG_ONE_LAN).commit();
			}
			mDTCFlag = FLAG_ONE_LAN;
		} else {
			mDTCFlag = mPullModePref.getInt(KEY_DTCFLAG, FLAG_ONE_LAN);
		}
	}

	@Override
	public synchronized void start() {
		// Runs on the calling thread before the new thread begins, so mParam and mDTCFlag are
		// ready for it.
		init();
		super.start();
	}

	protected void initPullMode() {
		boolean usePullMode = false;
		String[] ip = new String[1];
		int[] port = new int[1];
		// Only stream type 0, also the default when unset, tries pull mode; other types go
		// straight to the fallback branch.
		if (mParam.getInteger("stream-type", 0) == 0) {
			if (mDTCFlag == FLAG_ONE_LAN) {
				usePullMode = BCC.inOneLan(mPuid, ip, port);
				if (!usePullMode) {
					// The drop to FLAG_USE_UPNP lets the next check try UPnP in this same call;
					// the lowered level stays in the field, not in preferences.
					mDTCFlag--;
				} else {
					Intent intent = new Intent(ACTION_REND_MODE_CHANGED);
					intent.putExtra(EXTRA_REND_MODE, mDTCFlag);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					mParam.setLong("dtc-connect-timeout", 1000);
				}
			}
			if (mDTCFlag == FLAG_USE_UPNP) {
				ip[0] = mNatIP;
				port[0] = mNatPort;
				usePullMode = !TextUtils.isEmpty(ip[0]) && isValidUPnPIp(ip[0]) && port[0] != 0;
				if (usePullMode) {
					Intent intent = new Intent(ACTION_REND_MODE_CHANGED);
					intent.putExtra(EXTRA_REND_MODE, mDTCFlag);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
					mParam.setLong("dtc-connect-timeout", 4000);
				} else {
					mDTCFlag--;
				}
			}
		}
		if (usePullMode) {
			mParam.setString("fixed-address", ip[0]);
			mParam.setInteger("fixed-port", port[0]);
		} else {
			mParam.setString("fixed-address", mFixedAddress);
			mParam.setInteger("fixed-port", 0);
			Intent intent = new Intent(ACTION_REND_MODE_CHANGED);
			intent.putExtra(EXTRA_REND_MODE, mDTCFlag);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
		mParam.setBoolean("start-stream-pull-mode", usePullMode);
	}

	private static boolean isValidUPnPIp(String mNatIP) {
		return !"0.0.0.0".equals(mNatIP) && !mNatIP.startsWith("192.168.");
	}

}
