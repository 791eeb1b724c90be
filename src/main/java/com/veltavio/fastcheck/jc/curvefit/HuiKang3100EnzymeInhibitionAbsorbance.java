/*
 * Reuses the HuiKang2200 model unchanged, passing every constructor argument straight to its
 * constructor.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

public class HuiKang3100EnzymeInhibitionAbsorbance extends HuiKang2200PesticideResidues {
    public HuiKang3100EnzymeInhibitionAbsorbance(BluetoothSocket socket, int channel_num, int ctrl_group_loc, int thresh, int check_time) {
        super(socket, channel_num, ctrl_group_loc, thresh, check_time);
    }
}
