/*
 * Turns ChatService messages into connection state. On what 20001 it reads arg1, updates
 * BluetoothFactory's static is_connectbt and isconnecting flags, and tells the caller's callback
 * handler through CONNECT_STATE messages; what 20003 is only logged.
 */
package com.fenvono.szzk_printdrive;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * 蓝牙状态监听
 * 
 */
final class BluetoothHandler extends Handler {

	private BluetoothFactory factory;

	BluetoothHandler(BluetoothFactory factory) {
		this.factory = factory;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 20001:// 状态变化
			Log.i(factory.TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
			// isconnecting decides whether a drop is reported. A connect (3) sets it false, so a
			// later 0 or 1 sends state "0". While an attempt is pending it is true, so a failure
			// stays silent; e.g. connectbt followed by state 0 sends nothing.
			switch (msg.arg1) {
			case 3:// 已连接
				BluetoothFactory.isconnecting = false;
				Log.e(factory.TAG, "-------------已链接到蓝牙=");
				BluetoothFactory.is_connectbt = true;

				// mcallbackHandler must have been given to getBluetoothFactory before a connection
				// completes, because the message is sent without a null check.
				Message msg2 = new Message();
				msg2.what = BluetoothFactory.CONNECT_STATE;
				msg2.getData().putString("state", "1");
				// 描述成功的连接蓝牙
				BluetoothFactory.mcallbackHandler.sendMessage(msg2);
				break;
			case 2:// 正在连接
				BluetoothFactory.isconnecting = true;
				BluetoothFactory.is_connectbt = false;
				break;
			case 1:
			case 0:
				if (BluetoothFactory.isconnecting == false) {
					Message msg1 = new Message();
					msg1.what = BluetoothFactory.CONNECT_STATE;
					msg1.getData().putString("state", "0");
					BluetoothFactory.mcallbackHandler.sendMessage(msg1);
				}
				BluetoothFactory.is_connectbt = false;
				BluetoothFactory.isconnecting = false;
				break;
			}
			break;
		case 20003:// 读取数据
			byte[] readBuf = (byte[]) msg.obj;
			// Logs the array reference, not its contents.
			Log.e(factory.TAG, "----------MESSAGE_READ===" + readBuf);

			break;
		}
	}
}
