/*
 * Drives a Bluetooth receipt and label printer through one shared instance. getBluetoothFactory
 * creates that instance once and stores the context and an optional callback handler. The
 * constructor wires a BluetoothHandler for connection-state messages and a MessageReadCallback for
 * incoming data, then creates the ChatService that carries the bytes. connectbt starts a
 * connection, and BluetoothHandler updates the static is_connectbt and isconnecting flags. The
 * print methods write only while is_connectbt is true and otherwise tell the user the printer is
 * not connected; because most state is static, instance and static methods share the same flags
 * and service.
 */
package com.fenvono.szzk_printdrive;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.fenvono.callback.FileVerifier;
import com.fenvono.protocol.PrinterCommands;
import com.fenvono.szzk_printdrive.util.ByteUtils;
import com.fenvono.szzk_printdrive.util.Notifier;
import com.fenvono.szzk_printdrive.service.ChatService;
import com.fenvono.szzk_printdrive.service.ServiceMessages;

/**
 * 蓝牙打印机部分功能
 * 
 */
public class BluetoothFactory {

	String TAG = "BluetoothFactory";
	/**
	 * Message what that BluetoothHandler sends to mcallbackHandler, with a "state" extra of "1" on
	 * connect and "0" when an established connection is lost.
	 */
	public static final int CONNECT_STATE = 9;
	private static BluetoothFactory btFactory = null;
	public static ChatService mChatService = null;
	private static BluetoothAdapter mBluetoothAdapter = null;
	public static BroadcastReceiver broadcastReceiver;
	public static IntentFilter intentFilter;
	/**
	 * While true, connectbt returns without doing anything.
	 */
	public static boolean is_searchBT = false;
	/**
	 * Written by BluetoothHandler: true after state 3, false after states 0, 1 and 2. Every write
	 * path here checks it before using mChatService.
	 */
	static boolean is_connectbt = false;
	/**
	 * Starts true so that a failed first attempt is not reported as a disconnect; see
	 * BluetoothHandler.
	 */
	public static boolean isconnecting = true;
	// 用于处理蓝牙服务发回的消息 ----普通
	public static Handler mHandler = null;
	/**
	 * Receives CONNECT_STATE messages; it is assigned only through getBluetoothFactory with a
	 * non-null handler.
	 */
	public static Handler mcallbackHandler = null;
	/**
	 * Replaced on every getBluetoothFactory call, even after the instance exists, so toasts and
	 * notices use the latest context.
	 */
	private static Context mcontext;

	/**
	 * mHandler is created before ChatService.create so the service receives a live handler;
	 * mcontext must already be set, which getBluetoothFactory does before calling this
	 * constructor.
	 */
	private BluetoothFactory(Context context) {
		// 用于处理蓝牙服务发回的消息 ----普通
		mHandler = new BluetoothHandler(this);

		// 注册蓝牙反馈的命令
		backresut();

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mChatService = ChatService.create(mcontext, mHandler);

	}

	private void backresut() {
		FileVerifier.setDataListener(new MessageReadCallback(this));
	}

	/**
	 * Only the first call constructs the instance; later calls still replace the context and, when
	 * given a non-null handler, the callback handler.
	 */
	public static BluetoothFactory getBluetoothFactory(Context Context,
			Handler Handler) {
		mcontext = Context;
		if (Handler != null) {
			mcallbackHandler = Handler;
		}
		if (btFactory == null) {
			btFactory = new BluetoothFactory(mcontext);
		}
		return btFactory;
	}

	/**
	 * Tries to switch the adapter on only when it is off, and shows a notice if enable() returns
	 * false or the device has no adapter.
	 */
	public void startBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)// 蓝牙适配器已经存在
		{
			if (!adapter.isEnabled()) {
				if (!adapter.enable()) {
					Notifier.show(mcontext, "");
				}
			}
		} else {
			Notifier.show(mcontext, "不支持蓝牙功能");
		}
	}

	/**
	 * Does nothing for an empty address or unless the service is idle (STATE_NONE); a null address
	 * throws at equals. The outcome arrives later through BluetoothHandler, not as a return value.
	 */
	public void connectbt(String btmac) {
		Log.e(TAG, "========btmac=" + btmac);
		if (!is_searchBT) {
			if (!btmac.equals("")) {
				// 如果没有连接上蓝牙
				if (mChatService != null) {
					if (mChatService.getState() == ChatService.STATE_NONE) {
						// The service is stopped before the fresh connect, and isconnecting is
						// raised so that a failure of this attempt emits no "0" state.
						mChatService.stop();
						Log.e(TAG, "============btmac=" + btmac + "==");
						BluetoothDevice device = mBluetoothAdapter
								.getRemoteDevice(btmac);
						Log.e(TAG, "============device=" + device + "==");
						isconnecting = true;
						mChatService.connect(device);
					}
				}
			}
		}
	}

	/**
	 * Detaches the FileVerifier data listener and then closes the service; the singleton and its
	 * static flags are left as they are.
	 */
	public void closebt() {
		FileVerifier.release();
		if (mChatService != null) {
			mChatService.close();
		}
	}

	/**
	 * 判断打印机是否连接成功
	 * 
	 * @return
	 */
	public boolean is_connectbt() {
		// 判断打印机是否连接成功
		return is_connectbt;
	}

	/**
	 * 普通蓝牙打印文本
	 * 
	 * @param text
	 */
	public void printText(String text, String align, String valign,
			int lineSpace) {
		// The command bytes are built even when not connected, in which case they are discarded.
		byte[] showTextByte = PrinterCommands.buildFormattedText(text, align,
				valign, lineSpace);
		if (is_connectbt) {
			mChatService.write(showTextByte);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 普通蓝牙打印流文件
	 * 
	 * @param output
	 */
	public void printByte(byte[] output) {
		if (is_connectbt) {
			mChatService.write(output);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 普通蓝牙打印图片
	 * 
	 * @param printBitmap
	 * @param printWidth
	 * @param paddingX
	 * @param align
	 */
	public static void printImage(Bitmap printBitmap, int printWidth,
			int paddingX, String align) {
		byte[] nvImage = PrinterCommands.buildBitmapWithMode(printBitmap,
				printWidth, paddingX, align);
		if (is_connectbt) {
			mChatService.write(nvImage);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 普通蓝牙打印二维码
	 * 
	 * @param Text
	 * @param num
	 */
	public static void printQR(String Text, int num) {
		// Fixes the last two buildBarCode arguments at 10 and 4; the four-argument overload lets
		// the caller choose them.
		byte[] printCode = PrinterCommands.buildBarCode(Text, num, 10, 4);
		if (is_connectbt) {
			mChatService.write(printCode);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 普通蓝牙打印二维码 功能
	 * 
	 * @param Text
	 *            数据值
	 * @param num
	 *            模块大小
	 * @param eccLevel
	 *            错误修正等级
	 * @param choice
	 */
	public static void printQR(String Text, int num, int eccLevel, int choice) {
		byte[] qRCode = PrinterCommands.buildBarCode(Text, num, eccLevel,
				choice);
		if (is_connectbt) {
			mChatService.write(qRCode);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 普通蓝牙打印图形条码
	 * 
	 * @param Text
	 * @param moduleMode
	 * @param moduleCount
	 * @param horizontal
	 * @param height
	 */
	public static void printBarcode(String Text, int moduleMode,
			int moduleCount, int horizontal, int height) {
		byte[] printSymbol = PrinterCommands.buildSymbolCommand(Text, 0,
				moduleMode, moduleCount, horizontal, 0, height);
		byte[] data = ByteUtils.concat(new byte[][] { printSymbol });
		if (is_connectbt) {
			mChatService.write(data);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 普通蓝牙 打印位图
	 * 
	 * @param bmp
	 * @param algorithmType
	 */
	public static void printBWPic(Bitmap bmp, int algorithmType) {
		byte[] nvImage = PrinterCommands.bitmapToBytes(bmp, algorithmType, 0);
		if (is_connectbt) {
			mChatService.write(nvImage);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 蓝牙标签打印功能的图片（Bitmap 图片）
	 * 
	 * @param horizontal
	 *            x坐标
	 * @param height
	 *            y坐标
	 * @param paddingX
	 * @param printBitmap
	 */
	public static void LableImage(int horizontal, int height, int paddingX,
			Bitmap printBitmap) {
		byte[] nvImage = PrinterCommands.buildBitmapRaster(horizontal, height,
				paddingX, printBitmap);
		print(nvImage);
	}

	/**
	 * 蓝牙标签打印功能的图形条码
	 * 
	 * @param x
	 * @param y
	 * @param size
	 * @param bold
	 * @param popSize
	 * @param Text
	 */
	public static void LableBarcode(int x, int y, int size, int bold,
			int popSize, String Text) {
		// Same as the seven-argument overload with weight fixed at 12; both log the command as hex
		// before sending it.
		byte[] printSymbol = PrinterCommands.buildLabelText(x, y, 12, size,
				bold, popSize, Text);
		Log.e("====>>==",
				"" + PrinterCommands.toHexString(printSymbol, 0,
						printSymbol.length));
		print(printSymbol);
	}

	/**
	 * 蓝牙标签打印功能的图形条码
	 * 
	 * @param x
	 * @param y
	 * @param weight
	 * @param size
	 * @param bold
	 * @param popSize
	 * @param Text
	 */
	public static void LableBarcode(int x, int y, int weight, int size,
			int bold, int popSize, String Text) {
		byte[] printSymbol = PrinterCommands.buildLabelText(x, y, weight, size,
				bold, popSize, Text);
		Log.e("===00==",
				"" + PrinterCommands.toHexString(printSymbol, 0,
						printSymbol.length));
		print(printSymbol);
	}

	/**
	 * 蓝牙标签打印功能的二维码（x坐标、y坐标）
	 * 
	 * @param horizontal
	 * @param height
	 * @param width
	 * @param moduleID
	 * @param Text
	 */
	public static void LabelQRCode(int horizontal, int height, int width,
			int moduleID, String Text) {
		byte[] printSymbol = PrinterCommands.buildTextStyle(horizontal, height,
				width, moduleID, Text);
		print(printSymbol);
	}

	/**
	 * 蓝牙标签打印功能的文本
	 * 
	 * @param horizontal
	 * @param height
	 * @param weight
	 * @param size
	 * @param Text
	 */
	public static void LableText(int horizontal, int height, int weight,
			int size, String Text) {
		byte[] printSymbol = PrinterCommands.buildPrintSettings(horizontal,
				height, weight, size, Text);
		print(printSymbol);
	}

	/**
	 * 蓝牙标签打印功能的初始化
	 * 
	 * @param horizontal
	 * @param height
	 */
	public static void LabelBegin(int horizontal, int height) {
		byte[] printSymbol = {};
		print(printSymbol);
	}

	/**
	 * 蓝牙标签打印功能的结束
	 */
	public static void Labelend() {
		byte[] label = new byte[4];
		label[0] = (byte) 29;
		label[1] = (byte) 86;
		label[2] = (byte) 65;

		// Sends the six bytes of lin through print, which checks the connection.
		byte lin[] = new byte[] { 26, 93, 0, 26, 79, 0 };
		byte[] concat = ByteUtils.concat(new byte[][] { lin });
		print(concat);
	}

	/**
	 * Shared write path for the label methods: writes when connected, otherwise shows the
	 * not-connected toast.
	 */
	private static void print(byte[] printSymbol) {
		if (is_connectbt) {
			mChatService.write(printSymbol);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 测试打印
	 */
	public void printtest() {
		// Unlike the other print methods, this does nothing when no service exists and uses
		// Notifier instead of a toast when disconnected.
		byte[] content = null;
		byte[] a24 = { 0x12, 0x54 };
		if (mChatService != null) {
			content = a24;
			if (is_connectbt()) {
				mChatService.write(content);
			} else {
				Notifier.show(mcontext, "");
			}
		}
	}

	/**
	 * 蓝牙打印对齐格式
	 * 
	 * @param type "2" 居中，"3" 居右，其他居左
	 */
	public static void Align_Type(String type) {
		byte[] hriFont = new byte[] { 0x1b, 0x61, 0x2 };

		byte[] emptycomad = new byte[] { 0x1b, 0x61, 0x0 };
		byte[] centerAlign = new byte[] { 0x1b, 0x61, 0x1 };

		// ESC a n alignment: "2" selects n=1 (center), "3" keeps the initial n=2 (right), and null
		// or any other value selects n=0 (left).
		if ((type != null)) {
			if (type.equals("2")) {
				hriFont = centerAlign;
			} else if (!type.equals("3")) {
				hriFont = emptycomad;
			}
		} else {
			hriFont = emptycomad;
		}
		if (is_connectbt) {
			mChatService.write(hriFont);
		} else {
			Toast.makeText(mcontext, ServiceMessages.notConnected,
					Toast.LENGTH_SHORT).show();
		}
	}
}
