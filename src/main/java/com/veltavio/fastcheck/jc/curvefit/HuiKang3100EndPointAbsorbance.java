/*
 * Talks to the instrument through a ConnectedThread started in the constructor. device_adjust_zero
 * sends the filter frame, waits, and stores a reading in zero_value. mread_device and result_check
 * store a later reading in check_value, and result_check then turns each channel into absorbance,
 * concentration through the CurveFitter built by fit, and a class from the string limits. Every
 * hardware read goes through read_device, and both fit and a successful zero must come before
 * result_check.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import com.veltavio.fastcheck.db.TestResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * End-point photometric test on the 8 channels of the HuiKang 3100 (same A5 frames as the
 * enzyme-inhibition models): the filter is rotated and the blank read at zero, the samples read at
 * test; absorbance = log10(zero/sample) per channel, concentration from the fitted standard curve,
 * qualitative against the item's low and high limits.
 */
public class HuiKang3100EndPointAbsorbance implements AbsorbanceEndPointModel {

    /**
     * Each reply provides 16 bytes, read as eight two-byte values, one per channel.
     */
    private static final int CHANNEL_NUM = 8;

    private ConnectedThread connectedThread = null;
    private CurveFitter curveFitter = null;
    private int filter_channel;
    /**
     * Set only by a zero step; result_check divides by it per channel, so that call depends on it
     * being present.
     */
    private double[] zero_value;
    private double[] check_value;
    private String limitHigh;
    private String limitLow;

    public HuiKang3100EndPointAbsorbance(BluetoothSocket socket, int filter_channel) {
        this.filter_channel = filter_channel;
        connectedThread = new ConnectedThread(socket, 24);
        connectedThread.start();
    }

    public void setFilter_channel(int filter_channel) {
        this.filter_channel = filter_channel;
    }

    public void setLimitHigh(String limitHigh) {
        this.limitHigh = limitHigh;
    }

    public void setLimitLow(String limitLow) {
        this.limitLow = limitLow;
    }

    public double[] getCheck_value() {
        return check_value;
    }

    @Override
    public void fit(int calcType, double[] abs, double[] cons) {
        curveFitter = new CurveFitter(abs, cons);
        curveFitter.doFit(calcType);
    }

    /**
     * @return 0 成功，-1 失败
     */
    @Override
    public int device_adjust_zero() {
        // filter_channel indexes the eight frames starting at 0; an index outside 0..7 is caught
        // in get_filter_rotate_cmd, which then returns null.
        connectedThread.write(get_filter_rotate_cmd(filter_channel));
        try {
            Thread.sleep(5000);// 等滤光片转到位
        } catch (Exception e) {
        }
        zero_value = read_device();
        return zero_value == null ? -1 : 0;
    }

    /**
     * Zero on the blank and hand back its AD values (in ads when it is given); null on failure.
     */
    public int[] device_adjust_zero(int[] ads) {
        if (device_adjust_zero() == -1)
            return null;
        // Returns the stored zero_value rounded to ints, not a fresh reading.
        return to_ints(zero_value, ads);
    }

    /**
     * Read the AD values of the channels (in ads when it is given); null on failure.
     */
    @Override
    public int[] mread_device(int[] ads) {
        // Overwrites check_value, which result_check also sets, so getCheck_value returns
        // whichever reading ran last.
        check_value = read_device();
        if (check_value == null)
            return null;
        return to_ints(check_value, ads);
    }

    /**
     * One result per channel; null when the instrument gives no reading.
     */
    @Override
    public List<TestResult> result_check() {
        check_value = read_device();
        if (check_value == null)
            return null;
        List<TestResult> results = new ArrayList<TestResult>();
        // US symbols force a dot as the decimal separator, so parseDouble below can read the
        // formatted text whatever the device locale.
        DecimalFormat df = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
        for (int i = 0; i < CHANNEL_NUM; i++) {
            double abs;
            // For example, zero 1000 and sample 100 give log10(10) = 1.000. A sample reading of
            // zero would divide to infinity, so it is set straight to the ceiling of 4.
            if (check_value[i] != 0) {
                abs = Math.log10(zero_value[i] / check_value[i]);
            } else {
                abs = 4;
            }
            // A zero blank with a nonzero sample gives log10(0) = −∞, which becomes 0; +∞ is
            // capped at 4 as well.
            if (abs == Double.NEGATIVE_INFINITY)
                abs = 0;
            if (abs == Double.POSITIVE_INFINITY)
                abs = 4;
            // Rounds to three decimals before the curve is applied, so the concentration is
            // computed from the absorbance as displayed.
            abs = Double.parseDouble(df.format(abs));
            TestResult result = new TestResult();
            result.setAbs(abs);
            double cons = curveFitter.f(abs);
            result.setCons(cons);
            result.setQualitative(qualitative(cons));
            results.add(result);
        }
        return results;
    }

    /**
     * 0 阴性 (below the low limit), 1 阳性 (at or above the high limit), 2 疑似阳性 (between).
     */
    private int qualitative(double cons) {
        // With limits "0.5" and "1.0": 0.3 → 0, 1.0 → 1, 0.7 → 2. An empty or null limit is
        // skipped, so with both empty every result is 2; a non-numeric limit throws
        // NumberFormatException.
        if (!TextUtils.isEmpty(limitLow) && cons < Double.parseDouble(limitLow))
            return 0;
        if (!TextUtils.isEmpty(limitHigh) && cons >= Double.parseDouble(limitHigh))
            return 1;
        return 2;
    }

    @Override
    public void check_end() {
        if (this.connectedThread != null)
            connectedThread.setRun(false);
    }

    private int[] to_ints(double[] values, int[] ads) {
        if (ads == null)
            ads = new int[values.length];
        // Rounds each value to the nearest int, e.g. 1234.6 → 1235; only the overlap of the two
        // lengths is written, and extra entries in a longer ads are left untouched.
        for (int i = 0; i < values.length && i < ads.length; i++) {
            ads[i] = (int) Math.round(values[i]);
        }
        return ads;
    }

    private byte[] get_check_cmd() {
        return CommonUtils.stringToBytes("A5 00 00 03 01 01 00 03");
    }

    private byte[] get_filter_rotate_cmd(int filter_channel) {
        byte[] result = null;
        try {
            String[] cmd_strs = {
                    "A5 00 00 03 01 01 01 02",
                    "A5 00 00 03 01 01 02 01",
                    "A5 00 00 03 01 01 03 00",
                    "A5 00 00 03 01 01 04 07",
                    "A5 00 00 03 01 01 05 06",
                    "A5 00 00 03 01 01 06 05",
                    "A5 00 00 03 01 01 07 04",
                    "A5 00 00 03 01 01 08 0B"};
            result = CommonUtils.stringToBytes(cmd_strs[filter_channel]);
        } catch (Exception e) {
        }
        return result;
    }

    private double bytes_to_double(byte[] bytes) {
        // Reads two bytes unsigned, high byte first: 0x01, 0x02 → 258.
        return (double) ((bytes[0] & 0xff) * 256 + (bytes[1] & 0xff));
    }

    /**
     * Five reads; per channel the highest and lowest are dropped and the middle three averaged.
     * Null when a reply does not come within 15 s.
     */
    private double[] read_device() {
        double[] result = null;
        try {
            result = new double[CHANNEL_NUM];
            double[] result_max = new double[CHANNEL_NUM];
            double[] result_min = new double[CHANNEL_NUM];
            CommonUtils.array_init(result, 0);
            // These start values lie below and above any possible two-byte reading, so the first
            // read always replaces both.
            CommonUtils.array_init(result_max, -1E16);
            CommonUtils.array_init(result_min, 1E22);
            for (int k = 0; k < 5; k++) {
                // The wait loop below ends only when isNew_flag turns true, so the flag is cleared
                // and the position reset before each command.
                connectedThread.setNew_flag(false);
                connectedThread.setCur_pos(0);
                connectedThread.write(get_check_cmd());
                byte[] result_bytes = null;
                long begin_time = System.currentTimeMillis();
                while (true) {
                    if (connectedThread.isNew_flag()) {
                        result_bytes = Arrays.copyOfRange(connectedThread.getResult_buffer(), 7, 23);
                        break;
                    }
                    if (begin_time + 15 * 1000 < System.currentTimeMillis()) {
                        break; // 超过15秒还没有接受到返回结果
                    } else {
                        try { Thread.sleep(100); } catch (Exception e) { }
                    }
                }
                // If the 15 s wait ran out, result_bytes is still null here; the exception this
                // raises is caught below and the whole read returns null.
                int start_loc = 0;
                for (int l = 0; start_loc < result_bytes.length; l++) {
                    double temp_value = bytes_to_double(Arrays.copyOfRange(result_bytes, start_loc, start_loc + 2));
                    result[l] += temp_value;
                    if (temp_value > result_max[l]) {
                        result_max[l] = temp_value;
                    }
                    if (temp_value < result_min[l]) {
                        result_min[l] = temp_value;
                    }
                    start_loc += 2;
                }
            }
            for (int j = 0; j < result.length; j++) {
                // The sum of five minus the highest and lowest is the mean of the middle three:
                // readings 10, 12, 11, 13, 9 give (55 − 13 − 9) / 3 = 11.
                result[j] = (result[j] - result_max[j] - result_min[j]) / 3.0;
            }
        } catch (Exception e) {
            // Any exception during the five reads discards them all rather than returning a
            // partial average.
            result = null;
        }
        return result;
    }
}
