/*
 * Reuses HuiKang3100EndPointAbsorbance unchanged, passing the socket and a fixed 0.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

public class Yingheguang510EndPointAbsorbance extends HuiKang3100EndPointAbsorbance{

	public Yingheguang510EndPointAbsorbance(BluetoothSocket mmSocket) {
		super(mmSocket, 0);
	}

}
