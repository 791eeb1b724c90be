/*
 * Adds no behaviour to HuiKang2200PesticideResidues. Its constructor forwards the socket,
 * channel_num, control_group_loc, thresh and check_time unchanged.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

public class Yingheguang510EnzymeInhibitionAbsorbance extends HuiKang2200PesticideResidues {

	public Yingheguang510EnzymeInhibitionAbsorbance(BluetoothSocket mmSocket,
			int channel_num, int control_group_loc, int thresh,
			int check_time) {
		super(mmSocket, channel_num, control_group_loc, thresh, check_time);
	}

}
