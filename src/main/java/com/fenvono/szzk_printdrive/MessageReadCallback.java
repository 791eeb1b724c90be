/*
 * Receives the data handed to FileVerifier's listener and logs at most its first 15 bytes as hex.
 */
package com.fenvono.szzk_printdrive;

import android.util.Log;

import com.fenvono.protocol.DataListener;
import com.fenvono.protocol.PrinterCommands;

/**
 * 蓝牙打印机部分功能回调
 * 
 */
final class MessageReadCallback implements DataListener {
	private BluetoothFactory factory;

	MessageReadCallback(BluetoothFactory factory) {
		this.factory = factory;
	}

	@Override
	public final void onData(byte[] data) {
		// Math.min keeps short packets in range: 40 bytes log 15, while 4 bytes log all 4.
		Log.e(factory.TAG, "----------MESSAGE_READ===" + PrinterCommands.toHexString(data, 0, Math.min(15, data.length)));
	}

}
