/*
 * Drives a Bluetooth photometer through a ConnectedThread started in the constructor, and turns
 * its readings into per-channel inhibition ratios and pass flags. A caller runs
 * device_adjust_zero, device_check_begin and device_check_end, each storing a trimmed average from
 * read_device, then result_check, which computes ratios from those three arrays. read_device talks
 * to the reader thread only through new_flag, cur_pos and result_buffer, which are static in
 * ConnectedThread and so shared by every instance. Read failures surface as a null array and a -1
 * status rather than an exception.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;

public class HuiKang2200PesticideResidues implements AbsorbanceEnzymeInhibitionModel {

    private CurveFitter curveFitter = null;
    private ConnectedThread connectedThread = null;
    private double[] zero_value;
    private double[] check_value_begin;
    private double[] check_value_end;
    private double[] result;
    private double[] inhibition_ratio;
    /**
     * Zero-based index of the control channel whose change is the reference for every ratio.
     */
    private int ctrl_group_loc;
    /**
     * Ratios strictly above this value mark a channel as positive in result_check.
     */
    private int thresh;
    private int check_time;
    private int channel_num;

    public HuiKang2200PesticideResidues(BluetoothSocket socket, int channel_num, int ctrl_group_loc, int thresh, int check_time)
    {
        // The caller passes a one-based channel number; it is stored zero-based so it can index
        // the reading arrays directly, e.g. 1 becomes 0.
        this.ctrl_group_loc = ctrl_group_loc - 1;
        this.thresh = thresh;
        this.check_time = check_time;
        this.channel_num = channel_num;
        // The reader raises new_flag once 24 bytes have arrived; read_device takes bytes 7 to 22
        // of them.
        connectedThread = new ConnectedThread(socket, 24);
        connectedThread.start();
    }

    /**
     * Returns 0 once the command is sent and -1 when the channel is outside 1..channel_num. The
     * value is passed to get_filter_rotate_cmd as given, and channel 1 selects the first string.
     */
    public int device_filter_init(int filter_channel) {
        int ret = 0;
        if (filter_channel >= 1 && filter_channel <= this.channel_num) {
            //设置滤光片;
            connectedThread.write(get_filter_rotate_cmd(filter_channel));
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Stores the blank reading used in the log terms of result_inhibition_ratio; returns 0 on
     * success, -1 when read_device gave null.
     */
    public int device_adjust_zero()
    {
        this.zero_value = read_device();
        int ret = -1;
        if (this.zero_value != null)
            ret = 0;
        return ret;
    }

    /**
     * Stores the reading at the start of the reaction; returns 0 if read_device produced an array,
     * otherwise -1.
     */
    public int device_check_begin() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int ret = -1;
        try {
            this.check_value_begin = read_device();
            if (this.check_value_begin != null) {
                ret = 0;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Stores the reading at the end of the reaction, with the same 0 or -1 status as
     * device_check_begin.
     */
    public int device_check_end() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int ret = -1;
        try {
            this.check_value_end = read_device();
            if (this.check_value_end != null) {
                ret = 0;
            }
        } catch (Exception e) {
        }
        return ret;
    }


    /**
     * Each term ln(z/end) minus ln(z/begin) reduces to ln(begin/end), so a positive zero reading
     * cancels out. For example, the control going from 200 to 100 gives ctrl_delta of about 0.693,
     * a channel going from 200 to 160 gives about 0.223, and its ratio is (0.693 - 0.223) / 0.693
     * * 100, about 67.8.
     */
    private double[] result_inhibition_ratio()
    {
        try {
            double ctrl_delta;
            double channel_delta;
            ctrl_delta = Math.log(this.zero_value[this.ctrl_group_loc] / this.check_value_end[this.ctrl_group_loc]) - Math.log(this.zero_value[this.ctrl_group_loc] / this.check_value_begin[this.ctrl_group_loc]);
            this.inhibition_ratio = new double[this.channel_num];
            for (int i = 0; i < this.channel_num; i++) {
                channel_delta = Math.log(this.zero_value[i] / this.check_value_end[i]) - Math.log(this.zero_value[i] / this.check_value_begin[i]);
                // A ctrl_delta of zero yields infinity or NaN here, since double division does not
                // throw.
                this.inhibition_ratio[i] = (ctrl_delta - channel_delta) / ctrl_delta * 100;
            }
        } catch (Exception e) {
            // A missing reading, such as a null array, gives no ratios, and so no result.
            this.inhibition_ratio = null;
        }
        return this.inhibition_ratio;
    }

    /**
     * Returns the ratios from the last result_check, or null before one has run or after it
     * failed.
     */
    public double[] get_inhibition_ratio() {
        return this.inhibition_ratio;
    }

    /**
     * This model computes no per-channel absorbance change, so it reports an empty array.
     */
    public double[] get_deltaA() {
        return new double[0];
    }


    /**
     * Recomputes the ratios from the stored readings on every call; with thresh 50, ratios of 50
     * and 50.1 give false and true.
     */
    public boolean[] result_check() {
        double[] inhibition_ratio = result_inhibition_ratio();
        if (inhibition_ratio == null) {
            return null;
        }
        boolean[] results = new boolean[this.channel_num];
        for (int i = 0; i < results.length; i++) {
            if (inhibition_ratio[i] > this.thresh) {
                results[i] = true;
            } else {
                results[i] = false;
            }
        }
        return results;
    }

    /**
     * Returns 0 without contacting the device.
     */
    public int result_check_m() {
        return 0;
    }


    /**
     * Returns 0 without contacting the device.
     */
    public int toggle_door() {
        return 0;
    }

    /**
     * Only clears the reader's loop flag; the loop exits after its current read returns, and the
     * socket stays open.
     */
    public void check_end() {
        if (this.connectedThread != null) {
            this.connectedThread.setRun(false);
        }
    }

    //以下为私有方法设置。
    private byte[] get_check_cmd()
    {
        // Query sent before each of the five samples in read_device.
        return CommonUtils.stringToBytes("A5 00 00 03 01 01 00 03");
    }

    private byte[] get_filter_rotate_cmd(int filter_channel)
    {
        // One command per filter position, indexed by filter_channel - 1.
        String[] rotate_cmds = new String[]{"A5 00 00 03 01 01 01 02", "A5 00 00 03 01 01 02 01", "A5 00 00 03 01 01 03 00", "A5 00 00 03 01 01 04 07",
                "A5 00 00 03 01 01 05 06", "A5 00 00 03 01 01 06 05", "A5 00 00 03 01 01 07 04", "A5 00 00 03 01 01 08 0B"};
        byte[] cmd_bytes = null;
        try {
            // A channel past the eighth string throws here and is caught, leaving cmd_bytes null.
            cmd_bytes = CommonUtils.stringToBytes(rotate_cmds[filter_channel - 1]);
        } catch (Exception e) {

        }
        return cmd_bytes;
    }

    private double bytes_to_double(byte[] bytes)//根据协议决定个位和高位;
    {
        // Both bytes are read as unsigned. For example, 0x01 0xFF decodes to 256 + 255 = 511.
        return (bytes[0] & 0xFF) * 256 + (bytes[1] & 0xFF);
    }


    /**
     * Takes five samples and, per channel, drops the highest and lowest and averages the other
     * three; e.g. 100, 102, 101, 150, 99 sum to 552, removing 150 and 99 leaves 303, giving 101.
     */
    private double[] read_device()//多次取平均值;
    {
        double[] ret;
        try {
            ret = new double[this.channel_num];
            double[] max_result = new double[this.channel_num];
            double[] min_result = new double[this.channel_num];
            CommonUtils.array_init(ret, 0);
            // Sentinels far outside the 0 to 65535 range of a decoded pair, so the first sample
            // replaces both.
            CommonUtils.array_init(max_result, -10000000000000000.0);
            CommonUtils.array_init(min_result, 10000000000000000000000.0);
            //5次取中间三个值再取平均;
            //循环读取5次;
            for (int k = 0; k < 5; k++) {
                // Clearing the flag and position before sending makes the wait below start from an
                // empty message.
                connectedThread.setNew_flag(false);
                connectedThread.setCur_pos(0);
                connectedThread.write(this.get_check_cmd());
                //开始收取数据;收数据超时为10秒;
                //每0.1s判断一次;
                long begin_time = System.currentTimeMillis();
                byte[] raw_bytes = null;
                while (true) {
                    if (connectedThread.isNew_flag()) {
                        // Bytes 7 to 22 of the reply are decoded as eight two-byte channel values.
                        raw_bytes = Arrays.copyOfRange(connectedThread.getResult_buffer(), 7, 23);
                        break;
                    }
                    long now_time = System.currentTimeMillis();
                    // Polls every 100 ms for up to 10 s.
                    if (begin_time + 10000 >= now_time) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                    } else {//超时;
                        // On timeout raw_bytes stays null, so raw_bytes.length below throws and
                        // read_device returns null.
                        break;
                    }
                }
                //对该次读取的数据进行解码;
                int raw_loc = 0;
                double cur_value;
                int i = 0;
                // Writes one slot per 2 bytes, up to eight and no more than channel_num.
                while (raw_loc < raw_bytes.length && i < this.channel_num) {
                    cur_value = this.bytes_to_double(Arrays.copyOfRange(raw_bytes, raw_loc, raw_loc + 2));
                    ret[i] += cur_value;//累加各次读数；
                    if (cur_value > max_result[i]) {
                        max_result[i] = cur_value;
                    }
                    if (cur_value < min_result[i]) {
                        min_result[i] = cur_value;
                    }
                    i = i + 1;
                    raw_loc = raw_loc + 2;
                }
            }
            // Sum minus max minus min leaves the middle three of the five samples.
            for (int f = 0; f < ret.length; f++) {
                ret[f] = ret[f] - max_result[f];
                ret[f] = ret[f] - min_result[f];
                ret[f] = ret[f] / 3;
            }
        } catch (Exception e) {
            ret = null;
        }
        //若读取失败，则为空;
        return ret;
    }

}
