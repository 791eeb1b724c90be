/*
 * Downloads one stored file from a peer unit into a local file, one step per call. start builds a
 * DownloadContext, and each nextStep call advances the state it keeps. State 0 asks the scheduler
 * to open a push-mode download channel and creates a DTC from the returned IP, port and token.
 * State 1 waits for the connection and opens the output file, and state 2 writes received frames
 * to that file until the stream ends or fails. stop closes whatever is still open and deletes an
 * unfinished file, while getDownloadedBytes can be read as the steps run.
 */
package com.melraro.client;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melraro.channel.DTC;
import com.melraro.channel.DTC.FrameInfo;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper.ResInfo;
import com.melraro.client.MCHelper.StreamInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DownloadHelper {

	public static String TAG = DownloadHelper.class.getSimpleName();

	/**
	 * Returns the unsigned value of a byte, from 0 to 255: -55 becomes -55+256 = 201, while 5
	 * stays 5.
	 */
	private static short byte2Short(byte src) {
		short target=0;
		if(src<0)
		{
			target=(short)(src+256);
		}
		else
		{
			target=(short)src;
		}
		return target;
	}
	
	/**
	 * Builds a C_SCHEDULER_OpenChannel request to the scheduler. Its OSets entry asks the target
	 * unit's SG resource for the whole file (offset 0, length -1) named by path plus name. A
	 * password is added only when one is given. On success, the reply read back from outputs[0]
	 * supplies IP, Port and Token.
	 */
	private static int requestOpenChannel(DownloadContext ctx,StreamInfo inOut) throws IOException, ParserConfigurationException, SAXException, InterruptedException
	{
		int ret=-1;
		Element eData;
		eData=MCHelper.generateCommonCTLRoot(ctx.mChannel, "C_SCHEDULER_OpenChannel",new ResInfo(null, "ST", 0));
		Element root=eData.getOwnerDocument().getDocumentElement();
		Element eOSets=TSXMLHelper.createElement(root, "OSets");
		Element eRes=TSXMLHelper.createElement(eOSets, "Res",
				"OType",byte2Short((byte) -55),
				"OID",ctx.mSfi.mDstPuid,
				"Type","SG",
				"Idx",0,
				"OptID","C_SG_DownLoadFile_PushMode");
		
		eData=TSXMLHelper.createElement(eRes, "Param");
		TSXMLHelper.addAttrs(eData,
				"Name",ctx.mSfi.mPath+ctx.mSfi.mName,
				"Offset",0,
				"Length",-1);
		
		if(!TextUtils.isEmpty(inOut.mInPrivatePassword))
		{
			TSXMLHelper.addAttrs(eData, "Password",inOut.mInPrivatePassword);
		}
		

		Element[] outputs=new Element[]{
				eData,
		};
		
		ret=MCHelper.requestCommonResp(outputs, (byte) 5, null, null, ctx.mChannel);
		
		if(ret==0)
		{
			inOut.mIP=outputs[0].getAttribute("IP");
			inOut.mPort=Integer.parseInt(outputs[0].getAttribute("Port"));
			inOut.mToken=outputs[0].getAttribute("Token");
		}
		
		return ret;
	}
	
	public static class DownloadContext
	{
		private final Context mContext;
		private final StoredFileInfo mSfi;
		private TSChannel mChannel;
		private String mPath;
		private DTC mDTC;
		private FileOutputStream mOS;
		private int mStatus;
		private ByteBuffer mBuffer;
		private FrameInfo mFrameInfo;
		private String mPrivatePwd;
		/**
		 * Volatile so that getDownloadedBytes sees updates made by the thread running nextStep.
		 */
		private volatile long mDownloadedBytes=0;
		
		
		public DownloadContext(Context ctx,StoredFileInfo sfi) {
			mContext=ctx;
			mSfi=sfi;
		}
	}
	
	public static long getDownloadedBytes(DownloadContext ctx)
	{
		return ctx.mDownloadedBytes;
	}
	
	public static DownloadContext start(Context ctx,StoredFileInfo sfi,TSChannel channel,String path,String privatePwd)
	{
		// Rejects missing arguments early; no network work happens until the first nextStep.
		if(ctx==null||sfi==null||channel==null)throw new NullPointerException();
		if(TextUtils.isEmpty(path))throw new InvalidParameterException("path should not be empty!");
		DownloadContext ret=new DownloadContext(ctx, sfi);
		ret.mChannel=channel;
		ret.mStatus=0;
		ret.mPath=path;
		ret.mPrivatePwd=privatePwd;
		return ret;
	}
	
	
	public static int nextStep(DownloadContext ctx) throws InterruptedException, ParserConfigurationException, SAXException, IOException
	{
		int ret=0;
		switch (ctx.mStatus) {
		case 0: {
			Log.d(TAG, "1 step one,request token");
			StreamInfo infoKeeper=new StreamInfo();
			infoKeeper.mInPrivatePassword=ctx.mPrivatePwd;
			// Status advances as soon as the channel opens, and this call returns the result of
			// create.
			ret=requestOpenChannel(ctx, infoKeeper);
			if(ret==0)
			{
				++ctx.mStatus;
				DTC dtc=new DTC();
				ret=dtc.create(infoKeeper.mIP, infoKeeper.mPort, infoKeeper.mToken, "", "", "");
				if(ret==0)
				{
					ctx.mDTC=dtc;
				}
				
			}
		}
			break;
		case 1:
			DTC dtc=ctx.mDTC;
			// Blocks here, checking every 100 ms, for as long as the connection is still pending
			// (4001).
			do {
				ret=dtc.getConnectStatus();
				if(ret==4001)
				{
					Thread.sleep(100);
				}
			} while (ret==4001);
			
			if(ret==0)
			{
				++ctx.mStatus;
				// Opening the path creates or truncates the local file, and from here on stop will
				// delete it.
				ctx.mOS=new FileOutputStream(ctx.mPath);

				// Starts with a 102400-byte receive buffer, which grows only when a frame is
				// larger.
				ByteBuffer buffer=ByteBuffer.allocate(1024*100);
				FrameInfo fi=new FrameInfo();
				fi.mFrameType=3;
				
				ctx.mBuffer=buffer;
				ctx.mFrameInfo=fi;
			}
			break;
		case 2:{
			ByteBuffer buffer=ctx.mBuffer;
			OutputStream os=ctx.mOS;
			FrameInfo fi=ctx.mFrameInfo;
			dtc=ctx.mDTC;
			
			// A single call stays in this loop for the whole transfer. 4001 waits 10 ms and
			// retries, and 4002 grows the buffer to mFrameLen and stores it in the context. 4003
			// ends the stream, and any other nonzero code stops the loop with that code.
			recv_loop:
			while(true)
			{
				// Clear resets position and limit so each frame is read into the buffer's full
				// capacity.
				buffer.clear();
				ret=dtc.recvFrame(buffer, fi);
				if(ret==4001)
				{
					Thread.sleep(10);
					continue recv_loop;
				}
				if(ret==4003)
				{
					break recv_loop;
				}
				if(ret==4002)
				{
					try {
						buffer=ByteBuffer.allocate(fi.mFrameLen);
						System.gc();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
                        com.melraro.log.Log.println(e);
						ret=-5007;// android_error_outofmemory
						break recv_loop;
					}
					buffer.order(ByteOrder.LITTLE_ENDIAN);
					ctx.mBuffer=buffer;
					continue recv_loop;
				}
				if(ret!=0)break recv_loop;
				
				// the first 12 bytes of each frame are skipped
				os.write(buffer.array(),buffer.position()+12,buffer.remaining()-12);
				
				// Counts only the bytes written to the file: a frame with 1036 readable bytes adds
				// 1024.
				ctx.mDownloadedBytes+=buffer.remaining()-12;
			}
			
			// On a normal end the file and the DTC are closed and nulled, so a later stop keeps
			// the finished file; status stays at 2.
			if(ret==4003)
			{
				ctx.mOS.close();
				ctx.mOS=null;

				dtc.close();
				ctx.mDTC=null;
			}
			
		}
			break;
		default:
			throw new IllegalStateException(String.format("state error!"+ctx.mStatus));
		}
		return ret;
	}
	
	/**
	 * Can be called in any state. It closes the DTC, and if the output file is still open because
	 * the stream never reached 4003, it closes and deletes that file. It then resets the context
	 * to state 0 with a zero byte count.
	 */
	public static void stop(DownloadContext ctx) throws IOException
	{
		if(ctx.mDTC!=null)
		{
			ctx.mDTC.close();
			ctx.mDTC=null;
		}
		
		if(ctx.mOS!=null)
		{
			ctx.mOS.close();
			ctx.mOS=null;
			
			new File(ctx.mPath).delete();
		}
		ctx.mBuffer=null;
		ctx.mFrameInfo=null;
		ctx.mStatus=0;
		
		ctx.mDownloadedBytes=0;
	}
}
