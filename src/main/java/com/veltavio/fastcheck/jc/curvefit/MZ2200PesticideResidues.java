/*
 * Drives a Bluetooth photometer over a ConnectedThread and turns readings taken at the start and
 * end of a test into per-channel absorbance changes (deltaA), inhibition ratios and pass flags.
 * device_check_begin and device_check_end each store a trimmed average from read_device, retrying
 * up to three times and reconnecting the socket held by AppContext between failures. result_check
 * then builds deltaA and clamped ratios from those two arrays. read_device exchanges data with the
 * reader thread through ConnectedThread's static new_flag, cur_pos and result_buffer, which every
 * instance shares. Read failures surface as a null array and a -1 status.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MZ2200PesticideResidues implements AbsorbanceEnzymeInhibitionModel {

    private CurveFitter curveFitter = null;
    private ConnectedThread connectedThread = null;
    private double[] zero_value;
    private double[] check_value_begin;
    private double[] check_value_end;
    private double[] result;
    private double[] inhibition_ratio;
    /**
     * Per-channel log10(begin/end), rounded to three decimals, filled by result_inhibition_ratio.
     */
    private double[] deltaA;
    private int ctrl_group_loc;
    private int thresh;
    private int check_time;
    private int channel_num;

    /*
     * socket:蓝牙连接标志
     * channel_num:参与检测并绘制标准曲线相关数据的通道数量
     * ctrl_group_loc:检测结果受到温度、零点漂移影响，故需要对参与检测的某通道程序对照检测，用于计算误差
     * thresh:阈值；
     * */
    public MZ2200PesticideResidues(BluetoothSocket socket, int channel_num, int ctrl_group_loc, int thresh, int check_time)
    {
        // Converts the one-based control channel to an array index, e.g. 1 becomes 0.
        this.ctrl_group_loc = ctrl_group_loc - 1;
        this.thresh = thresh;
        this.check_time = check_time;
        this.channel_num = channel_num;
        // The reader raises new_flag after 24 bytes; read_device decodes bytes 7 to 22.
        connectedThread = new ConnectedThread(socket, 24);
        connectedThread.start();
    }

    /**
     * Returns -1 for a channel outside 1..channel_num, otherwise sends the matching rotate command
     * and returns 0.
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
     * Besides setting the status, the stored blank reading is only checked for null by
     * device_check_begin; the ratio code does not use it.
     */
    public int device_adjust_zero()
    {
        this.zero_value = read_device();
        int ret = -1;
        if (this.zero_value != null)
            ret = 0;

        return ret;
    }

    public int device_check_begin() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int ret = -1;
        try {
            int i=0;
            // Up to three read attempts; the loop exits on the first non-null reading.
            while (i<3) {
                // setRun(true) only sets the loop flag; it does not start the reader thread again.
                if(zero_value!=null)
                    connectedThread.setRun(true);
                this.check_value_begin = read_device();

                if (this.check_value_begin == null) {
                    try {
                        // Reconnects the application socket only when it reports itself
                        // disconnected; a failed connect still uses up the attempt.
                        if(!AppContext.getBluetoothSocket().isConnected()){
                            AppContext.getBluetoothSocket().connect();
                        }

                    } catch (Exception e) {

                    }
                    i++;
                }
                else
                    break;
            }
            Log.i("com.veltavio", "-----启动检测---->" + this.check_value_begin);
            if (this.check_value_begin == null)
                return ret;
            else
                return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public int device_check_end() {
        int ret = -1;
        try {
            int i=0;
            // Same three-attempt pattern as device_check_begin, but connect() is called without
            // checking isConnected, and its exceptions are printed.
            while (i<3) {
                this.check_value_end = read_device();
                if (this.check_value_end == null) {
                    try {
                        AppContext.getBluetoothSocket().connect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    i++;
                }
                else
                    break;
            }
            if (this.check_value_end == null)
                return ret;
            else
                return 0;
        } catch (Exception e) {
            return ret;
        }
    }

    /**
     * The zero test is on the control channel's end reading, not on this channel's, so a zero
     * there makes every channel's delta 4. Otherwise begin 800 and end 400 give log10(2), about
     * 0.30103, rounded to 0.301.
     */
    private double calculateDealtA(double begin, double end) {
        double result;
        if (this.check_value_end[this.ctrl_group_loc] != 0)
            result = Math.log10(begin / end);
        else
            result = 4;
        // A zero begin gives log10(0) = negative infinity, mapped to 0; a zero end gives positive
        // infinity, mapped to 4.
        if (result == Double.NEGATIVE_INFINITY)
            result = 0;
        if (result == Double.POSITIVE_INFINITY)
            result = 4;
        DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
        // Rounds to three decimals through text formatting in the US locale.
        result = Double.parseDouble(df.format(result));
        return result;
    }

    /**
     * Only the begin and end readings feed this. With ctrl_delta 0.4 and a channel at 0.1, the
     * ratio is (0.4 - 0.1) / 0.4 * 100 = 75.
     */
    private double[] result_inhibition_ratio()
    {
        try {
            double ctrl_delta;
            double channel_delta;
            ctrl_delta = calculateDealtA(this.check_value_begin[this.ctrl_group_loc], this.check_value_end[this.ctrl_group_loc]);

            this.inhibition_ratio = new double[this.channel_num];
            deltaA = new double[this.channel_num];
            for (int i = 0; i < this.channel_num; i++) {
                channel_delta = calculateDealtA(this.check_value_begin[i], this.check_value_end[i]);
                if (i == this.ctrl_group_loc)
                    this.deltaA[i] = ctrl_delta;
                else
                    this.deltaA[i] = channel_delta;
                // A ctrl_delta of zero gives infinity or NaN here rather than an exception. By the
                // rule below, a channel at 0.44 against 0.4 gives -10 and becomes 10, 130 becomes
                // 100, and -35 stays as it is.
                this.inhibition_ratio[i] = (ctrl_delta - channel_delta) / ctrl_delta * 100;
                /* 抑制率处理：
                 * 1、大于100：置为100
                 * 2、介于-20与0之间：取绝对值
                 * 3、小于-20：不处理
                 * */
                if (Utils.compare(this.inhibition_ratio[i], 100) > 0)
                    this.inhibition_ratio[i] = 100;
                else if (Utils.compare(this.inhibition_ratio[i], 0) < 0)
                    if (Utils.compare(this.inhibition_ratio[i], -20) > 0)
                        this.inhibition_ratio[i] = Math.abs(this.inhibition_ratio[i]);
                    else if (Utils.compare(this.inhibition_ratio[i], -20) < 0) {
                    }
            }
        } catch (Exception e) {
            // Any exception, such as a null begin or end array, drops all ratios.
            this.inhibition_ratio = null;
        }
        return this.inhibition_ratio;
    }

    public double[] get_inhibition_ratio() {
        return this.inhibition_ratio;
    }

    /**
     * Returns the deltas from the last result_check, or null before any has run.
     */
    public double[] get_deltaA() {
        return deltaA;
    }


    /**
     * Positive means a ratio strictly above thresh, e.g. 50.1 against 50; an unclamped -35 counts
     * as negative.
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
     * Returns 0 without touching the device.
     */
    public int result_check_m() {
        return 0;
    }


    /**
     * Returns 0 without touching the device.
     */
    public int toggle_door() {
        return 0;
    }

    /**
     * Stops the reader loop after its current read; the socket is not closed.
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
        // One command per filter position, indexed by filter_channel - 1; a larger channel throws
        // and is caught below.
        String[] rotate_cmds = new String[]{"A5 00 00 03 01 01 01 02", "A5 00 00 03 01 01 02 01", "A5 00 00 03 01 01 03 00", "A5 00 00 03 01 01 04 07",
                "A5 00 00 03 01 01 05 06", "A5 00 00 03 01 01 06 05", "A5 00 00 03 01 01 07 04", "A5 00 00 03 01 01 08 0B"};
        byte[] cmd_bytes = null;
        try {
            cmd_bytes = CommonUtils.stringToBytes(rotate_cmds[filter_channel - 1]);
        } catch (Exception e) {

        }
        return cmd_bytes;
    }

    private double bytes_to_double(byte[] bytes)//根据协议决定个位和高位;
    {
        // Big-endian unsigned pair: 0x01 0xFF decodes to 256 + 255 = 511.
        return (bytes[0] & 0xFF) * 256 + (bytes[1] & 0xFF);
    }


    /**
     * Five samples per channel, dropping the highest and lowest and averaging the middle three;
     * e.g. 100, 102, 101, 150, 99 give 303 / 3 = 101.
     */
    private double[] read_device()//多次取平均值;
    {
        double[] ret;
        try {
            ret = new double[this.channel_num];
            double[] max_result = new double[this.channel_num];
            double[] min_result = new double[this.channel_num];
            CommonUtils.array_init(ret, 0);
            CommonUtils.array_init(max_result, -10000000000000000.0);
            CommonUtils.array_init(min_result, 10000000000000000000000.0);
            //5次取中间三个值再取平均;
            //循环读取5次;
            for (int k = 0; k < 5; k++) {
                // Resetting flag and position before sending makes the wait below start from an
                // empty message.
                connectedThread.setNew_flag(false);
                connectedThread.setCur_pos(0);
                connectedThread.write(this.get_check_cmd());
                //开始收取数据;收数据超时为15秒;
                //每0.1s判断一次;
                long begin_time = System.currentTimeMillis();
                byte[] raw_bytes = null;
                while (true) {
                    if (connectedThread.isNew_flag()) {
                        // Bytes 7 to 22 of the reply are decoded as eight two-byte values.
                        raw_bytes = Arrays.copyOfRange(connectedThread.getResult_buffer(), 7, 23);
                        break;
                    }
                    long now_time = System.currentTimeMillis();
                    // Polls every 100 ms for up to 15 s.
                    if (begin_time + 15000 >= now_time) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                    } else {//超时;
                        // On timeout raw_bytes stays null, so raw_bytes.length below throws and
                        // the whole read returns null.
                        break;
                    }
                }
                //对该次读取的数据进行解码;
                int raw_loc = 0;
                double cur_value;
                int i = 0;
                // Decodes all eight values with no channel_num bound, so ret needs at least eight
                // slots; with fewer, the index error makes the read return null.
                while (raw_loc < raw_bytes.length) {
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
            // Any failure, including a timeout, gives null, which the check methods report as -1.
            e.printStackTrace();
            ret = null;
        }
        //若读取失败，则为空;
        return ret;
    }

}
