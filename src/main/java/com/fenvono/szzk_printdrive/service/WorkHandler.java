/*
 * Runs printer requests one message at a time: each request code picks a case that reads its
 * parameters from the message Bundle, works the device through PrinterCommand, PrinterGate or
 * ProtocolTransport, and answers on PrintService.replyHandler with a paired reply code whose arg1
 * is 1 for success and 0 for failure. Most print cases first call readStatus with a one-byte
 * buffer and a 1000 timeout and do nothing more when it fails. A fixed list of request codes is
 * wrapped in DeviceSession.acquire before dispatch and DeviceSession.release after it. The
 * firmware case streams the payload in 256-byte packets and sends progress messages as it goes.
 */
package com.fenvono.szzk_printdrive.service;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.fenvono.device.DeviceSession;
import com.fenvono.callback.FileVerifier;
import com.fenvono.commands.PrinterCommand;
import com.fenvono.commands.PrinterGate;
import com.fenvono.commands.ProtocolTransport;
import com.fenvono.szzk_printdrive.util.ByteUtils;

final class WorkHandler extends Handler {
	/**
	 * Private constructor, so by the language only code inside WorkHandler can create an instance
	 * through it.
	 */
	private WorkHandler() {
	}

	@Override
	public final void handleMessage(Message message) {
		// The same flag is set twice, once by each code-list switch, to decide acquire before the
		// work and release after it.
		boolean needDeviceOpen = false;
		Message replyMsg = null;
		//这些请求在处理前占用设备
		switch (message.what)	{
			// This code list must stay identical to the list in the release switch below; a code
			// in one list and not the other would acquire without releasing or release without
			// acquiring.
			case 100100:
			case 100102:
			case 100104:
			case 100106:
			case 100108:
			case 100110:
			case 100112:
			case 100114:
			case 100116:
			case 100118:
			case 100120:
			case 100122:
			case 100123:
			case 100301:
			case 100306:
			case 100309:
			case 100314:
				needDeviceOpen = true;
			break;
			default:
				needDeviceOpen = false;	
			break;
		}
		
		if(needDeviceOpen){
			// Taken before the request runs, so the device session is held for the whole case,
			// including the reply send.
			DeviceSession.acquire();
		}
		switch (message.what) {
		case 100004:	{
			//打开设备，进行测试
			PrintService.setBusy(true);
			// The busy flag brackets the whole test. State 2 set here is the same value case
			// 100307 requires from getState before it writes.
			PrinterGate.resetState(2);
			String deviceId = (String) message.obj;
			// The reply is sent before DeviceSession.open, so the caller learns the test result
			// even though opening happens only when verification passed.
			boolean ret = FileVerifier.verify(deviceId);
			//回复测试结果
			replyMsg = PrintService.replyHandler.obtainMessage(100005);
			if(ret){
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			if (ret) {
				DeviceSession.open();
			}
			PrintService.setBusy(false);
			break;
		} 
		case 100100:	{
			//接收到数据接收请求，读取要打印的byte数组
			Bundle bundle = message.getData();
			byte[] imageData = bundle.getByteArray("bytespara1");
			int imageLine = bundle.getInt("intpara1");
			int imageWid = bundle.getInt("intpara2");
			// Status probe acting as a gate: on failure no image bytes are written and arg1 is 0.
			boolean ret = PrinterCommand.readStatus(new byte[1], 1000);
			replyMsg = PrintService.replyHandler.obtainMessage(100101);
			if(ret){
				// Here the count returned by writeBytes is not used, so arg1 is 1 whenever the
				// status probe passed; case 100304 compares the same call against imageWid.
				PrinterGate.writeBytes(imageData, imageLine, imageWid);//返回写入的长度。
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100104:	{
			//直接发送数据
			byte[] rawData = message.getData().getByteArray("bytespara1");
			boolean ret = PrinterCommand.readStatus(new byte[1], 1000);
			replyMsg = PrintService.replyHandler.obtainMessage(100105);
			if(ret){
				PrinterCommand.writeRaw(rawData);
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100106:	{
			//发送数据并校验返回
			Bundle bundle = message.getData();
			byte[] sendData = bundle.getByteArray("bytespara1");
			byte[] expectData = bundle.getByteArray("bytespara2");
			boolean ret = PrinterCommand.readStatus(new byte[1], 1000);
			replyMsg = PrintService.replyHandler.obtainMessage(100107);
			// The && short-circuits, so writeAndVerify runs only after the status probe succeeds,
			// and arg1 is 1 only when both return true.
			if(ret && PrinterCommand.writeAndVerify(sendData, expectData)){
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100108:	{
			//接收到打印位图请求，读取图片
			Bundle bundle = message.getData();
			Bitmap bmp = bundle.getParcelable("parce1");
			int x = bundle.getInt("intpara1");
			int y = bundle.getInt("intpara2");
			//进行图片打印
			replyMsg = PrintService.replyHandler.obtainMessage(100109);
			// One buffer serves both status reads, before and after printing.
			byte[] readBuff = new byte[1];
			if(!PrinterCommand.readStatus(readBuff, 1000)){
				replyMsg.arg1 = 0;
			}else {
				PrinterCommand.printBitmap(bmp, x, y);
				// The second probe after printing decides the result, so arg1 is 1 only if the
				// printer answered both before and after the bitmap was sent.
				if(PrinterCommand.readStatus(readBuff, 1000)){
					replyMsg.arg1 = 1;
				}else{
					replyMsg.arg1 = 0;
				}
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100110:	{
			//接收到打印文本请求，读取文本
			Bundle bundle = message.getData();
			String text = bundle.getString("strpara1");
			String english_style = bundle.getString("strpara2");
			int start_col = bundle.getInt("intpara1");
			int start_row = bundle.getInt("intpara2");
			int charKerningExtraWidth = bundle.getInt("intpara3");
			int rowKerningExtraWidth = bundle.getInt("intpara4");
			int text_rotate = bundle.getInt("intpara5");
			byte[] readBuff = new byte[1];
			//进行文本打印
			replyMsg = PrintService.replyHandler.obtainMessage(100111);
			// Only the status probe decides arg1; the printText call itself returns nothing that
			// is checked.
			if(PrinterCommand.readStatus(readBuff, 1000)) {
				PrinterCommand.printText(text, english_style, start_col, start_row, charKerningExtraWidth, rowKerningExtraWidth, text_rotate);
				replyMsg.arg1 = 1;
			}else {
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100112:	{
			//接收到走纸请求，读取走纸行数
			Bundle bundle = message.getData();
			int feedlines = bundle.getInt("intpara1");
			//走纸
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100113);
			// The feed runs only after a successful probe; feedlines is passed as read from the
			// Bundle, 0 if the key is absent.
			if(!PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 0;
			}else{
				PrinterCommand.feedPaper(feedlines);
				replyMsg.arg1 = 1;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100114:	{
			int cutmode = message.getData().getInt("intpara1");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100115);
			if(!PrinterCommand.readStatus(readBuff, 1000)){
				replyMsg.arg1 = 0;
			}else {
				// cutmode goes straight to cutPaper; the handler does no range check on it.
				PrinterCommand.cutPaper(cutmode);
				replyMsg.arg1 = 1;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		} 
		case 100116:	{ 
			//读取设备状态
			int getmode = message.getData().getInt("intpara1");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100117);
			if(!PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 0;
			}else{
				// The result of queryState is not placed in the reply; arg1 only reports whether
				// the probe before it passed.
				PrinterCommand.queryState(getmode);
				replyMsg.arg1 = 1;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		} 		
		case 100118:	{ 
			Bundle bundle = message.getData();
			int width = bundle.getInt("intpara1");
			int height = bundle.getInt("intpara2");	
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100119);
			if(!PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 0;
			}else{
				PrinterCommand.adjustSize(width, height);
				replyMsg.arg1 = 1;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		} 
		case 100120:	{ 
			Bundle bundle = message.getData();
			String text = bundle.getString("strpara1");
			int mode = bundle.getInt("intpara1");
			int correctLevel = bundle.getInt("intpara2");
			int elementWidth = bundle.getInt("intpara3");
			int height = bundle.getInt("intpara4");
			int align = bundle.getInt("intpara5");
			int extra = bundle.getInt("intpara6");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100121);
			if(PrinterCommand.readStatus(readBuff, 1000)) {
				// arg1 is set to 1 before the barcode is printed, so it reflects the status probe
				// alone.
				replyMsg.arg1 = 1;
				PrinterCommand.print2dBarcode(text,mode,correctLevel,elementWidth,height,align,extra);
			}else {
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100122:	{ 
			Bundle bundle = message.getData();
			String text = bundle.getString("strpara1");
			int barcodeType = bundle.getInt("intpara1");
			int userPrintType = bundle.getInt("intpara2");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100123);
			if(PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 1;
				PrinterCommand.printBarcode(text,barcodeType,userPrintType);
			}else {
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100123:	{ 
			Bundle bundle = message.getData();
			String text = bundle.getString("strpara1");
			int barcodeType = bundle.getInt("intpara1");
			int checkBitNum = bundle.getInt("intpara2");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100124);
			if(PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 1;
				PrinterCommand.printBarcodeText(text,barcodeType,checkBitNum);
			}else {
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		// This code and 100127 are not in the acquire list, so they run without
		// DeviceSession.acquire and release.
		case 100125:	{ 
			Bundle bundle = message.getData();
			String text = bundle.getString("strpara1");
			int barcodeType = bundle.getInt("intpara1");
			int checkBitNum = bundle.getInt("intpara2");
			int initPrintNum = bundle.getInt("intpara3");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100126);
			if(PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 1;
				PrinterCommand.printBarcodeEx(text,barcodeType,checkBitNum,initPrintNum);
			}else {
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100127:	{ 
			Bundle bundle = message.getData();
			String text = bundle.getString("strpara1");
			int barcodeType = bundle.getInt("intpara1");
			int alignMode = bundle.getInt("intpara2");
			byte[] readBuff = new byte[1];
			replyMsg = PrintService.replyHandler.obtainMessage(100128);
			if(PrinterCommand.readStatus(readBuff, 1000)) {
				replyMsg.arg1 = 1;
				PrinterCommand.printBarcodeAligned(text,barcodeType,alignMode);
			}else {
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100304:	{
			Bundle bundle = message.getData();
			byte[] imageData = bundle.getByteArray("bytespara1");
			int imageLine = bundle.getInt("intpara1");
			int imageWid = bundle.getInt("intpara2");
			replyMsg = PrintService.replyHandler.obtainMessage(100305);
			// Success means writeBytes returned exactly imageWid; any other count, shorter or
			// longer, gives arg1 0. There is no status probe in this case.
			if(PrinterGate.writeBytes(imageData, imageLine, imageWid) != imageWid) {
				replyMsg.arg1 = 0;
			} else {
				replyMsg.arg1 = 1;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100306:	{
			//接收到打印图片请求，读取图片
			Bundle bundle = message.getData();
			Bitmap bmp = bundle.getParcelable("parce1");
			int x = bundle.getInt("intpara1");
			int y = bundle.getInt("intpara2");
			byte[] readBuff = new byte[1];
			boolean ret = PrinterCommand.readStatus(readBuff, 1000);
			replyMsg = PrintService.replyHandler.obtainMessage(100109);
			if(!ret){
				replyMsg.arg1 = 0;
			}else {
				PrinterCommand.printImage(bmp, x, y);
				if(PrinterCommand.readStatus(readBuff, 1000)){
					replyMsg.arg1 = 1;
				}else{
					replyMsg.arg1 = 0;
				}
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100307:	{
			//接收到数据接收请求，读取要打印的byte数组
			Bundle bundle = message.getData();
			byte[] imageData = bundle.getByteArray("bytespara1");
			int startX = bundle.getInt("intpara1");
			int startY = bundle.getInt("intpara2");
			int mode = bundle.getInt("intpara3");
			
			boolean isSuccess = PrinterCommand.readStatus(new byte[1], 1000);
			replyMsg = PrintService.replyHandler.obtainMessage(100308);
			
			// Needs both a good probe and PrinterGate state 2; success then also requires
			// writeRegion to return a value equal to startY.
			if(isSuccess && PrinterGate.getState() == 2){
				if(PrinterCommand.writeRegion(imageData, startX, startY, mode) == startY){
					replyMsg.arg1 = 1;
				}else{
					replyMsg.arg1 = 0;
				}
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		case 100309:	{
			//读取固件数据
			Bundle bundle = message.getData();
			byte[] fwData = bundle.getByteArray("bytespara1");
			
			boolean result = false;
			replyMsg = PrintService.replyHandler.obtainMessage(100310);
			//通讯检测
			String usbTest = "DEVICE??";
			byte[] testStr = usbTest.getBytes();
			int[] recvLen = new int[1]; 
			byte[] recvData = new byte[512];
			byte[] dataBuff = new byte[256];
			// Bytes still to send, counted down by up to 256 per packet.
			int leftLen = fwData.length;
			if(ProtocolTransport.sendPacket(0x20, 0, testStr.length, testStr, recvLen, recvData, 1000)){
				Log.i("WorkThread","Test Success!");
				
				// Command 0x2F with address 0 opens the upgrade; the loop only runs if it
				// succeeds.
				if(ProtocolTransport.sendPacket(0x2F, 0, 0, null, recvLen, recvData, 1000)){
					Log.i("WorkThread","UPDATE CMD 0x2F Success!");
					//回报进度。
					int pktSize = 256;
					
					// First progress message: arg1 0 bytes done, arg2 the total length.
					Message replyMsg2 = PrintService.replyHandler.obtainMessage(100311);
					replyMsg2.arg1=0;
					replyMsg2.arg2=fwData.length;
					PrintService.replyHandler.sendMessage(replyMsg2);
					int addr=0;
					boolean success=true;
					while(leftLen>0){
						// A short final chunk would leave bytes from the previous chunk in
						// dataBuff, so it is filled with 0xFF first. For 600 bytes the chunks
						// start at 0, 256 and 512; the last copies 88 bytes and the other 168 stay
						// 0xFF.
						if(leftLen<pktSize){
							//不足一包时填充0xFF
							ByteUtils.fill(dataBuff, 0, dataBuff.length, (byte) 0xFF);
						}
						ByteUtils.copy(fwData, addr, dataBuff, 0, leftLen<pktSize?leftLen:pktSize);
			
						// Every packet is sent as a full 256 bytes with addr as the offset. A
						// failure stops the loop, so the closing 0x2F is skipped and the reply is
						// 0.
						boolean test_r2 = ProtocolTransport.sendPacket(0x2E, addr, 256, dataBuff, recvLen, recvData, 1000);
						if(!test_r2){
							Log.i("WorkThread","UPDATE CMD 0x2E Failed!Addr:"+addr);
							success=false;
							break;
						}else{
							Log.i("WorkThread","UPDATE CMD 0x2E Success!Addr:"+addr);
							Message replyMsg2_2 = PrintService.replyHandler.obtainMessage(100311);
							// Progress arg1 is the start address of the chunk just sent, so 600
							// bytes report 0, 0, 256, 512 and finally 600.
							replyMsg2_2.arg1=addr;
							replyMsg2_2.arg2=fwData.length;
							PrintService.replyHandler.sendMessage(replyMsg2_2);
						}
						addr=addr+pktSize;
						// Clamped at 0 so the loop ends after a short final chunk instead of going
						// negative.
						leftLen = leftLen>pktSize?leftLen-pktSize:0;
					}
					
					if(success){
						// Command 0x2F with address 0xFFFFFFFF closes the upgrade. Its return
						// value is not checked, so result depends only on the chunk loop.
						ProtocolTransport.sendPacket(0x2F, 0xFFFFFFFF, 0, null, recvLen, recvData, 1000);
						//发个进度。
						replyMsg2 = PrintService.replyHandler.obtainMessage(100311);
						replyMsg2.arg1=fwData.length;
						replyMsg2.arg2=fwData.length;
						PrintService.replyHandler.sendMessage(replyMsg2);
						Log.i("WorkThread","UPDATE Success");
						result = true;
					}else{
						result = false;
					}
				}else{
					Log.i("WorkThread","UPDATE CMD 0x2F Failed!");
					result = false;
				}
			}else{
				Log.i("WorkThread","Test Failed!");
				result = false;
			}
			if(result){
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		
		// No status probe and not in the acquire list: arg1 comes straight from writeData with the
		// given offset and length.
		case 100312:	{
			//接收到数据接收请求，读取要打印的byte数组
			Bundle bundle = message.getData();
			byte[] data = bundle.getByteArray("bytespara1");
			int pos = bundle.getInt("intpara1");
			int length = bundle.getInt("intpara2");
			replyMsg = PrintService.replyHandler.obtainMessage(100313);
			
			boolean ret = PrinterCommand.writeData(data, pos, length);
			
			if(ret){
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		
		case 100314:	{
			Bundle bundle = message.getData();
			String head = bundle.getString("strpara1");
			String tail = bundle.getString("strpara2");
			
			replyMsg = PrintService.replyHandler.obtainMessage(100315);
			//通讯检测
			String usbTest = "DEVICE??";
			byte[] testStr = usbTest.getBytes();
			int[] recvLen = new int[1];
			byte[] recvData = new byte[512];
			// The payload is head bytes, one zero byte, tail bytes, one zero byte, since a new
			// byte[1] holds 0. For "AB" and "C" it is 41 42 00 43 00, five bytes. getBytes uses
			// the platform default charset.
			byte[] d1 = head.getBytes();
			byte[] d2 = new byte[1];
			byte[] d3 = tail.getBytes();
			byte[] d4 = new byte[1];
			byte[] dataBuff = ByteUtils.concat(new byte[][]{d1,d2,d3,d4});
			boolean success = false;
			
			boolean test_r = ProtocolTransport.sendPacket(0x20, 0, testStr.length, testStr, recvLen, recvData, 1000);
			if(test_r){
				Log.i("WorkThread","Test Success!");
				// Command 0x61 is sent only after the same 0x20 link check as the upgrade, and its
				// return value becomes the reply.
				success = ProtocolTransport.sendPacket(0x61, 0, dataBuff.length, dataBuff, recvLen, recvData, 1000);
			}else{
				Log.i("WorkThread","Test Failed!");
				success = false;
			}
			if(success){
				replyMsg.arg1 = 1;
			}else{
				replyMsg.arg1 = 0;
			}
			PrintService.replyHandler.sendMessage(replyMsg);
			break;
		}
		
		// Unknown codes send no reply. Any of them still in the acquire list is acquired and then
		// released with no work between.
		default:	{
			break;
		}
		}
		//这些请求在处理后释放设备
		switch (message.what)	{
			// Must match the acquire list above code for code, so that each acquire made before
			// dispatch has its release here.
			case 100100:
			case 100102:
			case 100104:
			case 100106:
			case 100108:
			case 100110:
			case 100112:
			case 100114:
			case 100116:
			case 100118:
			case 100120:
			case 100122:
			case 100123:
			case 100301:
			case 100306:
			case 100309:
			case 100314:
				needDeviceOpen = true;
			break;
			default:
				needDeviceOpen = false;	
			break;
			
		}
		
		if(needDeviceOpen){
			// Released after the reply has been queued, so the caller may get the result before
			// the session is freed.
			DeviceSession.release();
		}
	}
}
