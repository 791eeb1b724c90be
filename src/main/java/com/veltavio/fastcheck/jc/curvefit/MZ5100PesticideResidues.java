/*
 * Drives a 96-well absorbance reader over a Bluetooth socket and turns its plate readings into
 * per-well inhibition ratios and pass flags. device_adjust_zero, device_check_begin and
 * device_check_end each call read_device, which sends the read command five times through the
 * shared ConnectedThread and keeps a trimmed mean per well. result_check must come after both
 * check reads, because it derives deltaA and inhibition_ratio from the begin and end arrays and
 * compares each ratio with thresh. check_end stops the reader thread.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

/**
 * MZ-5100 96-well enzyme-inhibition reader. Its protocol is in no file; this takes the plainest one
 * its siblings imply: the A5 frames of the MZ-2800, P=09 ("A5 00 00 03 01 01 09 0A") toggles the
 * plate door (no reply), the read command is answered by 7 header bytes, channel_num big-endian
 * 16-bit AD values (wells A1..H1, A2..H2, ...) and one check byte. Calculation as the MZ-2800.
 */
public class MZ5100PesticideResidues implements AbsorbanceEnzymeInhibitionModel {

	private double[] zero_value;
	private double[] check_value_begin;
	private double[] check_value_end;
	private double[] inhibition_ratio;
	private double[] deltaA;
	private int ctrl_group_loc;
	private int thresh;
	private int check_time;
	private int channel_num;
	private ConnectedThread connectedThread = null;

	public MZ5100PesticideResidues(BluetoothSocket sock, int channel_num,
			int ctrl_group_loc, int thresh, int check_time) {
		// The index is stored zero-based, so a caller passing 1 selects well index 0 as the
		// control group.
		this.ctrl_group_loc = ctrl_group_loc - 1;
		this.thresh = thresh;
		this.check_time = check_time;
		this.channel_num = channel_num;
		// The frame length is 7 header bytes, 2 bytes per channel and 1 check byte; for 96 wells
		// that is 7 + 192 + 1 = 200.
		connectedThread = new ConnectedThread(sock, 7 + channel_num * 2 + 1);
		connectedThread.start();
	}

	@Override
	public int device_filter_init(int filter_channel) {
		return 0;
	}

	@Override
	public int device_adjust_zero() {
		zero_value = read_device();
		return zero_value == null ? -1 : 0;
	}

	@Override
	public int device_check_begin() {
		check_value_begin = read_device();
		return check_value_begin == null ? -1 : 0;
	}

	@Override
	public int device_check_end() {
		check_value_end = read_device();
		return check_value_end == null ? -1 : 0;
	}

	/**
	 * 计算抑制率 (A0-Ai)/A0*100, A = log10(begin/end)
	 */
	private double[] result_inhibition_ratio() {
		try {
			// a0 is the control well's deltaA, and every well's ratio is measured against it, so
			// a0 = 0.500 and a well's a1 = 0.100 give (0.4 / 0.5) * 100 = 80.
			double a0 = calculateDealtA(check_value_begin[ctrl_group_loc], check_value_end[ctrl_group_loc]);
			inhibition_ratio = new double[channel_num];
			deltaA = new double[channel_num];
			for (int i = 0; i < channel_num; i++) {
				double a1 = calculateDealtA(check_value_begin[i], check_value_end[i]);
				deltaA[i] = a1;
				inhibition_ratio[i] = ((a0 - a1) / a0) * 100;
				// Ratios above 100 are capped at 100. Values strictly between -20 and 0 turn
				// positive, so -5 becomes 5, while -25 stays as it is.
				if (compare(inhibition_ratio[i], 100) > 0) {
					inhibition_ratio[i] = 100;
				} else if (compare(inhibition_ratio[i], 0) < 0
						&& compare(inhibition_ratio[i], -20) > 0) {
					inhibition_ratio[i] = Math.abs(inhibition_ratio[i]);
				}
			}
		} catch (Exception e) {
			// Any exception clears the whole result, not just one well: a null begin or end array,
			// a control index out of range, or a NaN or infinite ratio that BigDecimal rejects.
			inhibition_ratio = null;
		}
		return inhibition_ratio;
	}

	private int compare(double v1, double v2) {
		return new BigDecimal(v1).compareTo(new BigDecimal(v2));
	}

	/**
	 * If end is 0, the result is 4. If begin is 0, log10 gives negative infinity, which becomes 0.
	 * The result is rounded to three decimals with US symbols so parseDouble always sees a dot:
	 * begin 2000, end 1000 gives log10(2) = 0.30103, which becomes 0.301.
	 */
	private double calculateDealtA(double begin, double end) {
		double a1;
		if (end != 0) {
			a1 = Math.log10(begin / end);
		} else {
			a1 = 4;
		}
		if (a1 == Double.NEGATIVE_INFINITY) {
			a1 = 0;
		}
		DecimalFormat decimalFormat = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.parseDouble(decimalFormat.format(a1));
	}

	@Override
	public double[] get_inhibition_ratio() {
		return inhibition_ratio;
	}

	@Override
	public double[] get_deltaA() {
		return deltaA;
	}

	@Override
	public boolean[] result_check() {
		if (result_inhibition_ratio() == null) {
			return null;
		}
		boolean[] ret = new boolean[channel_num];
		for (int i = 0; i < ret.length; i++) {
			// The test is strictly greater, so with thresh 50 a ratio of exactly 50 is false.
			ret[i] = inhibition_ratio[i] > thresh;
		}
		return ret;
	}

	@Override
	public int result_check_m() {
		return 0;
	}

	@Override
	public void check_end() {
		if (this.connectedThread != null)
			connectedThread.setRun(false);
	}

	/**
	 * 开仓/关仓
	 * @return 0 once the command is sent
	 */
	@Override
	public int toggle_door() {
		connectedThread.write(CommonUtils.stringToBytes("A5 00 00 03 01 01 09 0A"));
		return 0;
	}

	private double bytes_to_double(byte[] bytes) {
		// The two bytes are read as an unsigned big-endian value: 0x01, 0x2C gives 256 + 44 = 300.
		return (double) ((bytes[0] & 0xff) * 256 + (bytes[1] & 0xff));
	}

	/**
	 * Five readings, per well the highest and lowest dropped and the middle three averaged; null
	 * when a reply does not come within 15 s.
	 */
	private double[] read_device() {
		double[] result = null;
		try {
			result = new double[channel_num];
			double[] result_max = new double[channel_num];
			double[] result_min = new double[channel_num];
			CommonUtils.array_init(result, 0);
			// These sentinels lie outside any 16-bit value, so the first reading always replaces
			// both extremes.
			CommonUtils.array_init(result_max, -1E16);
			CommonUtils.array_init(result_min, 1E22);
			for (int k = 0; k < 5; k++) {
				// The flag and position are reset before writing, so a late reply to an earlier
				// command is not taken as this one.
				connectedThread.setNew_flag(false);
				connectedThread.setCur_pos(0);
				connectedThread.write(CommonUtils.stringToBytes("A5 00 00 03 01 01 00 03"));
				byte[] result_bytes = null;
				long begin_time = System.currentTimeMillis();
				while (true) {
					if (connectedThread.isNew_flag()) {
						// This skips the 7 header bytes and leaves out the trailing check byte.
						result_bytes = Arrays.copyOfRange(connectedThread.getResult_buffer(), 7, 7 + channel_num * 2);
						break;
					}
					if (begin_time + 15 * 1000 < System.currentTimeMillis()) {
						break; // 超过15秒还没有接受到返回结果
					} else {
						try { Thread.sleep(100); } catch (Exception e) { }
					}
				}
				// On a timeout, result_bytes is still null, so copyOfRange throws and the catch
				// makes the whole read return null.
				for (int l = 0; l < channel_num; l++) {
					double temp_value = bytes_to_double(Arrays.copyOfRange(result_bytes, l * 2, l * 2 + 2));
					result[l] += temp_value;
					if (temp_value > result_max[l]) {
						result_max[l] = temp_value;
					}
					if (temp_value < result_min[l]) {
						result_min[l] = temp_value;
					}
				}
			}
			for (int j = 0; j < result.length; j++) {
				// The sum of the five readings, minus the highest and the lowest, is divided by 3:
				// readings 100, 102, 104, 106, 500 give (912 - 500 - 100) / 3 = 104.
				result[j] = (result[j] - result_max[j] - result_min[j]) / 3.0;
			}
		} catch (Exception e) {
			result = null;
		}
		return result;
	}
}
