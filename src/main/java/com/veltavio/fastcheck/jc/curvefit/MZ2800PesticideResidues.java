/*
 * Drives a Bluetooth photometer through an enzyme-inhibition test and turns its readings into a
 * pass or fail flag for each channel. The constructor starts a ConnectedThread on the socket.
 * read_device sends a measure command, waits for that thread to flag a reply, and returns a
 * trimmed mean of five readings for each channel. Callers are expected to zero with
 * device_adjust_zero, then call device_check_begin and, later, device_check_end, which keep their
 * readings in fields. result_check then derives absorbance changes and inhibition ratios from
 * those fields and compares them with the threshold; check_end clears the thread's run flag.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.veltavio.fastcheck.AppContext;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

public class MZ2800PesticideResidues implements AbsorbanceEnzymeInhibitionModel {

	/**
	 * Per-channel readings from read_device, kept between the calls of one test run.
	 */
	private double[] zero_value;
	private double[] check_value_begin;
	private double[] check_value_end;

	/**
	 * Written by result_inhibition_ratio; set to null if that computation throws.
	 */
	private double[] inhibition_ratio;
	/**
	 * Zero-based index of the blank (control) channel.
	 */
	private int ctrl_group_loc;

	private int thresh;
	private double[] result;

	private int check_time;

	private int channel_num;

	private CurveFitter curveFitter = null;

	private ConnectedThread connectedThread = null;

	private double[] deltaA;

	/**
	 * 
	 * @param sock
	 * @param channel_num  通道数
	 * @param ctrl_group_loc 空白位置
	 * @param thresh  临界值
	 * @param check_time
	 *            检测时间
	 */
	public MZ2800PesticideResidues(BluetoothSocket sock, int channel_num,
			int ctrl_group_loc, int thresh, int check_time) {
		// The caller passes a one-based position, so 1 becomes index 0.
		this.ctrl_group_loc = ctrl_group_loc - 1;
		this.thresh = thresh;
		this.check_time = check_time;
		this.channel_num = channel_num;

		// The reader thread runs from construction, and read_device polls its flag and buffer.
		connectedThread = new ConnectedThread(sock, 24);
		connectedThread.start();
	}

	/**
	 * 对滤光片复位
	 * 
	 * @param filter_channel
	 * @return 0成功，-1失败
	 */
	@Override
	public int device_filter_init(int filter_channel) {
		int result = 0;
		// The check admits 0 through channel_num inclusive, and the value then indexes the
		// eight-entry command table.
		if (filter_channel < 0 || filter_channel > channel_num) {
			result = -1;
		} else {
			connectedThread.write(get_filter_rotate_cmd(filter_channel));
		}
		return result;
	}

	@Override
	public int device_adjust_zero() {
		int result = 0;
		device_filter_init(0);
		try {
			// Waits five seconds after the filter command before reading; an interrupt only
			// shortens the wait.
			Thread.sleep(5000);
		} catch (Exception e) {

		}
		zero_value = this.read_device();
		if (zero_value == null)
			result = -1;
		return result;
	}

	@Override
	public int device_check_begin() {
		int result = -1;
		new ArrayList<double[]>();
		try {
			int n = 0;
			// Makes up to three read attempts, reconnecting the shared socket when it reports it
			// is not connected.
			while (n < 3) {
				// The thread's run flag is only switched on once a zero reading exists.
				if (zero_value != null)
					connectedThread.setRun(true);
				check_value_begin = this.read_device();
				if (check_value_begin == null) {
					// 出错，读取失败
					try {
						if (!AppContext.getBluetoothSocket().isConnected()) {
							AppContext.getBluetoothSocket().connect();
						}
					} catch (Exception e) {
					}
				} else {
					break;
				}
				n++;
			}

			Log.i("com.veltavio", "-----启动检测---->" + check_value_begin);
			if (check_value_begin != null)
				result = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public int device_check_end() {
		int result = -1;
		try {
			int n = 0;
			// Same three-attempt loop as device_check_begin, but here connect is called after
			// every failed read without checking the connection first.
			while (n < 3) {
				check_value_end = this.read_device();
				if (check_value_end == null) {
					// 出错，读取失败
					try {
						AppContext.getBluetoothSocket().connect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
				n++;
			}

		} catch (Exception e) {
			return result;
		}

		if (check_value_end != null) {
			result = 0;
		}
		return result;
	}

	/**
	 * Compares the exact binary values of the doubles; a NaN or infinite argument makes the
	 * BigDecimal constructor throw.
	 */
	private int compare(double v1, double v2) {
		BigDecimal b1 = new BigDecimal(v1);
		BigDecimal b2 = new BigDecimal(v2);
		return b1.compareTo(b2); // 0//相等;大于0//大于; 小于0//小于
	}

	/**
	 * 计算抑制率 Ai=(A0-Ai2)/A0*100
	 * 
	 * @return
	 */
	private double[] result_inhibition_ratio() {
		double[] result = null;
		try {
			StringBuilder bu = new StringBuilder();
			bu.append("zero value: ");
			for (int i = 0; i < zero_value.length; i++) {
				bu.append(zero_value[i]).append(";");
			}
			bu.append("\n");
			bu.append("check end value: ");
			for (int i = 0; i < check_value_end.length; i++) {
				bu.append(check_value_end[i]).append(";");
			}
			bu.append("\n");
			bu.append("check begin value: ");
			for (int i = 0; i < check_value_begin.length; i++) {
				bu.append(check_value_begin[i]).append(";");
			}
			bu.append("\n");

			// The blank channel's absorbance change is the reference A0 for every channel.
			double a0 = this.calculateDealtA(
					check_value_begin[ctrl_group_loc],
					check_value_end[ctrl_group_loc]);
			bu.append("a0: ").append(a0).append("\n");
			inhibition_ratio = new double[channel_num];
			deltaA = new double[channel_num];
			Random ran = new Random();
			double a1;
			for (int i = 0; i < channel_num; i++) {

				a1 = this.calculateDealtA(check_value_begin[i],
						check_value_end[i]);
				if (i == ctrl_group_loc) {
					deltaA[i] = a0;
				} else {
					deltaA[i] = a1;
				}
				// For example a0 = 0.5 and a1 = 0.2 give 60. If a0 is 0 the ratio is NaN or
				// infinite, BigDecimal throws, and the catch returns null.
				inhibition_ratio[i] = ((a0 - a1) / a0) * 100;
				// Clamps ratios: above 100 becomes 100, and values strictly between -20 and 0 flip
				// sign (e.g. -5 becomes 5). Exactly 0, exactly -20 and anything below -20 stay as
				// they are.
				if (compare(inhibition_ratio[i], 100) > 0) {
					inhibition_ratio[i] = 100;
				} else if (compare(inhibition_ratio[i], 0) < 0
						&& compare(inhibition_ratio[i], -20) > 0) {
					inhibition_ratio[i] = Math.abs(inhibition_ratio[i]);
				} else if (compare(inhibition_ratio[i], -20) < 0) {
					// 小于-20的抑制率保持不变
				}
				bu.append("a1: ").append(a1).append("\n");
				bu.append("inhibition_ratio: ").append(inhibition_ratio[i])
						.append("\n");
			}
			result = inhibition_ratio;
		} catch (Exception e) {
			e.printStackTrace();
			inhibition_ratio = null;
			result = null;
		}
		return result;
	}

	private double calculateDealtA(double check_value_begin_,
			double check_value_end_) {
		double a1;
		// Absorbance is log10(begin/end); e.g. begin 1000 and end 100 give 1.000. This guard tests
		// the blank channel's end reading, not the argument, and yields 4 when that reading is 0.
		if (check_value_end[ctrl_group_loc] != 0) {
			a1 = Math.log10(check_value_begin_ / check_value_end_); // 计算吸光度
		} else {
			a1 = 4;
		}
		// A begin reading of 0 gives negative infinity, mapped to 0; an end reading of 0 gives
		// positive infinity, capped at 4.
		if (a1 == Double.NEGATIVE_INFINITY) {
			a1 = 0;
		}
		if (a1 == Double.POSITIVE_INFINITY) {
			a1 = 4;
		}
		// Rounds to three decimals; the US symbols make the decimal separator a dot, so
		// parseDouble can read the text back.
		DecimalFormat decimalFormat=new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));//构造方法的字符格式这里如果小数不足3位,会以0补足.
		return Double.parseDouble(decimalFormat.format(a1));
	}

	@Override
	public double[] get_inhibition_ratio() {

		return this.inhibition_ratio;
	}

	@Override
	public double[] get_deltaA() {

		return this.deltaA;
	}

	@Override
	public boolean[] result_check() {

		// Recomputes the ratios from the stored readings on every call, so all three readings must
		// have succeeded first.
		if (result_inhibition_ratio() == null) {
			return null;
		}

		boolean[] ret = new boolean[channel_num];
		for (int i = 0; i < ret.length; i++) {
			// Strictly greater: with thresh 50, a ratio of exactly 50 is false.
			if (inhibition_ratio[i] > thresh) {
				ret[i] = true;
			} else {
				ret[i] = false;
			}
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

	private byte[] get_check_cmd() {

		return CommonUtils.stringToBytes("A5 00 00 03 01 01 00 03");
	}

	// 每个滤光片通道对应一条旋转命令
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
					"A5 00 00 03 01 01 08 0B" };

			// An index outside the table throws, and the empty catch leaves the command null.
			result = CommonUtils.stringToBytes(cmd_strs[filter_channel]);

		} catch (Exception e) {
		}
		return result;
	}

	private double bytes_to_double(byte[] bytes) {

		// Big-endian unsigned 16-bit value; e.g. bytes 0x01 0x2C give 256 + 44 = 300.
		return (double) ((bytes[0] & 0xff) * 256 + (bytes[1] & 0xff));
	}

	private double[] read_device() {
		double[] result = null;
		try {
			result = new double[channel_num];
			double[] result_max = new double[channel_num];
			double[] result_min = new double[channel_num];
			CommonUtils.array_init(result, 0);
			CommonUtils.array_init(result_max, -1E16);
			CommonUtils.array_init(result_min, 1E22);
			
			for (int k = 0; k < 5; k++) {
				// Clears the reply flag and buffer position before writing, so a previous reply is
				// not taken for this one.
				connectedThread.setNew_flag(false);
				connectedThread.setCur_pos(0);
				connectedThread.write(get_check_cmd());
				byte[] result_bytes = null;
				long begin_time = System.currentTimeMillis();
				while (true) {
					if (connectedThread.isNew_flag()) {
						// Bytes 7 through 22 hold eight two-byte readings. If 15 seconds pass with
						// no reply, result_bytes stays null and the loop below throws, so the
						// method returns null.
						result_bytes = Arrays.copyOfRange(connectedThread.getResult_buffer(), 7, 23);
						break;
					}
					long cur_time = System.currentTimeMillis();
					if (begin_time + 15 * 1000 < cur_time) {
						break; // 超过15秒还没有接受到返回结果
					}else{
						try { Thread.sleep(100); } catch (Exception e) { }
					}
				}
				
				// 将得到的返回结果转化为一个数组
				int start_loc = 0;
				// The index l runs to eight, so result needs at least eight slots or the copy
				// throws and the method returns null.
				for (int l = 0; start_loc < result_bytes.length; l++) {
					double temp_value = bytes_to_double(Arrays.copyOfRange(result_bytes,
							start_loc, start_loc + 2));

					result[l] +=  temp_value;
					if(temp_value > result_max[l]){
						result_max[l] = temp_value;
					}
					if(temp_value < result_min[l]){
						result_min[l] = temp_value;
					}
					start_loc += 2;
				}
			}
			
			// 去掉最大值和最小值后求平均数
			for (int j1 = 0; j1 < result.length; j1++) {
				// Drops the highest and lowest of the five readings and averages the other three;
				// e.g. 10, 12, 11, 13, 9 give (55 - 13 - 9) / 3 = 11.
				result[j1] = result[j1] - result_max[j1];
				result[j1] = result[j1] - result_min[j1];
				result[j1] = result[j1] / 3.0;
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	@Override
	public int toggle_door() {
		return 0;
	}

	public void setDeltaA(double[] deltaA) {
		// Replaces the array that result_inhibition_ratio computed until that method runs again.
		this.deltaA = deltaA;
	}
}
