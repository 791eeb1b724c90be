/*
 * Drives one data-transfer stream over DTC for a DTCContext. An initDTCContext overload first asks
 * a peer through MCHelper for the stream's IP, port and token. The caller then calls nextStep
 * repeatedly to create the DTC, wait for its connection and move frames. Each call does one
 * bounded step and returns the DTC result code, so the caller owns the loop and the thread.
 * Buffers queued with postBuffer are sent ahead of any receive, and received frames go to the
 * DTCDataCallback. unInitDTCContext closes the connection and returns the context to its first
 * state.
 */
package com.melraro.client;

import android.content.Context;
import android.util.Log;

import com.melraro.channel.DTC;
import com.melraro.channel.DTC.FrameInfo;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper.ResInfo;
import com.melraro.client.MCHelper.StreamInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DTCHelper {

	public static String TAG = DTCHelper.class.getSimpleName();;
	
	/**
	 * Called for each frame received in the connected state. data is flipped, so its readable
	 * bytes run from position to limit. info is the context's single FrameInfo, which the next
	 * receive overwrites.
	 */
	public static interface DTCDataCallback{
		void onDTCData(ByteBuffer data,FrameInfo info);
	}
	
	/**
	 * Per-stream state read and written by the static methods. status is 0 before create, 1 while
	 * the connection is pending and 2 once frames can move. Nothing here is synchronized except
	 * the send queue, which postBuffer may fill from another thread.
	 */
	public static class DTCContext
	{
		private final Context mCtx;
		private StreamInfo mStreamInfo;
		private FrameInfo mSendFrameInfo;
		private FrameInfo mFrameInfo;
		private int status;
		private DTC mDTC;
		private ArrayBlockingQueue<ByteBuffer> mSendBuffers;		
		private DTCDataCallback callback;
		private int defaultBufferSize=1024;
		private long mLastStatusTimeStampMills;
		
		public DTCContext(Context ctx) {
			mCtx=ctx;
			
			mStreamInfo=new StreamInfo();
			mSendFrameInfo=new FrameInfo();
			mFrameInfo=new DTC.FrameInfo();
			// Holds at most 10 pending send buffers; when all 10 are taken, postBuffer returns
			// false instead of blocking.
			mSendBuffers=new ArrayBlockingQueue<ByteBuffer>(10);
			
			mLastStatusTimeStampMills=0;
		}
	}
	
	public static void setDefaultReceiveBufferSize(DTCContext ctx,int s) {
		ctx.defaultBufferSize=s;
	}
	
	public static void setDTCDataCallback(DTCContext ctx,DTCDataCallback cb)
	{
		ctx.callback=cb;
	}
	
	/**
	 * This frame type is stamped on every frame sent from the queue.
	 */
	public static void setDTCFrameType(DTCContext ctx,int type) {
		ctx.mSendFrameInfo.mFrameType=type;
	}
	
	/**
	 * Fills mStreamInfo from a raw request. pushMsg is sent, msgOut[0] then holds the reply, and
	 * the reply's first output element must carry IP, Port and Token. Returns 0 on success, or the
	 * first nonzero code from the request or the parse. A missing or non-numeric Port throws
	 * NumberFormatException.
	 */
	public static int initDTCContext(DTCContext ctx,String pushMsg,byte dstType,String dstID,TSChannel channel) throws IOException, InterruptedException, ParserConfigurationException, SAXException {
		int ret=-1;
		String[] msgOut=new String[1];
		
		msgOut[0]=pushMsg;
		
		ret=MCHelper.requestRawResp(msgOut, dstType, dstID, channel);
		if(ret!=0)
		{
			Log.w(TAG, "requestRawResp result:"+ret);
			return ret;
		}

		Element[] outputs=new Element[1];
		ret=MCHelper.parseCustomResp(msgOut[0], new String[1], outputs);
		if(ret!=0)
		{
			Log.w(TAG, String.format("initDTCContext parseResp result:%d, msg:%s",ret,msgOut[0]));
			return ret;
		}
		
		ctx.mStreamInfo.mIP=outputs[0].getAttribute("IP");
		ctx.mStreamInfo.mPort=Integer.parseInt(outputs[0].getAttribute("Port"));
		ctx.mStreamInfo.mToken=outputs[0].getAttribute("Token");

		
		return ret;
	}
	
	/**
	 * Starts a stream and fills mStreamInfo from the reply. On a platform channel the request goes
	 * to the scheduler resource, and the target is named in OSets by PUID, type and index.
	 * Otherwise the request goes straight to the unit's own resource, identified by its PUID.
	 */
	public static int initDTCContext(DTCContext ctx,ResInfo resInfo,int streamIndex,TSChannel channel) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
		int ret=-1;
		
		Element root=MCHelper.generateCommonRoot("C", channel.getPriority(), channel.getEPID());
		Element eRes;
		
		if(channel.isPlatform())
		{
			eRes=TSXMLHelper.createElement(root, "Res",
					"Type","ST",
					"Idx",0,
					"OptID","C_SCHEDULER_StartStream",
                    "Stream",streamIndex);
			TSXMLHelper.createElement(eRes, "Param",
					"TransMode","AUTO");
			// OSets must sit beside the Res root rather than inside it, so it is attached to the
			// root's parent element.
			Element eMessage=(Element)root.getParentNode();
			Element eOSets=TSXMLHelper.createElement(eMessage, "OSets");
			TSXMLHelper.createElement(eOSets, "Res",
					"OType",MCHelper.byte2Short((byte) -55),
					"OID",resInfo.getPuid(),
					"Type",resInfo.getType(),
					"Idx",resInfo.getIdx());
			
			Element[] outputs=new Element[]{
					root,
			};
			
			ret=MCHelper.requestCommonResp(outputs, (byte) 5, null,new String[]{
					"C_SCHEDULER_StartStream"
			}, channel);
			if(ret==0)
			{
				ctx.mStreamInfo.mIP=outputs[0].getAttribute("IP");
				ctx.mStreamInfo.mPort=Integer.parseInt(outputs[0].getAttribute("Port"));
				ctx.mStreamInfo.mToken=outputs[0].getAttribute("Token");
			}
			else
			{
				Log.w(TAG, String.format("initDTCContext_PushStream parseResp result:%d",ret));
			}
		}
		else
		{
			eRes=TSXMLHelper.createElement(root, "Res",
					"Type",resInfo.getType(),
					"Idx",resInfo.getIdx(),
					"OptID","C_RES_StartStream_PullMode",
                    "Stream",streamIndex);
			TSXMLHelper.createElement(eRes, "Param");
			
			Element[] outputs=new Element[]{
					root,
			};
			
			ret=MCHelper.requestCommonResp(outputs, (byte) -55, resInfo.getPuid(), null, channel);
			if(ret==0)
			{
				ctx.mStreamInfo.mIP=outputs[0].getAttribute("IP");
				ctx.mStreamInfo.mPort=Integer.parseInt(outputs[0].getAttribute("Port"));
				ctx.mStreamInfo.mToken=outputs[0].getAttribute("Token");
				// A missing UDPPort comes back as an empty attribute, so parseInt throws and
				// mUDPPort keeps its earlier value.
				try
				{
					// UDPPort is optional in the response
					ctx.mStreamInfo.mUDPPort=Integer.parseInt(outputs[0].getAttribute("UDPPort"));
				}catch (Exception e) {
					
				}
			}
		}
		
		return ret;
	}
	
	public static boolean postBuffer(DTCContext ctx,ByteBuffer buffer)
	{
		return ctx.mSendBuffers.offer(buffer);
	}
	
	/**
	 * Runs one step of the state machine and returns its code, where 0 means the step succeeded. A
	 * failed step leaves status unchanged, so the next call retries the same step. Statuses above
	 * 2 do nothing and return 0.
	 */
	public static int nextStep(DTCContext ctx)
	{
		DTC dtc;
		int ret=0;
		switch (ctx.status) {
		case 0:
			// A new DTC is made on each attempt and kept only when create succeeds.
			dtc=new DTC();
			Log.i(TAG, "dtc.create "+ctx.mStreamInfo.mIP+" "+ctx.mStreamInfo.mPort+" "+ctx.mStreamInfo.mToken);
			ret=dtc.create(ctx.mStreamInfo.mIP, ctx.mStreamInfo.mPort, ctx.mStreamInfo.mToken, "", "", "");
			if(ret==0)
			{
				++ctx.status;
				ctx.mLastStatusTimeStampMills=System.currentTimeMillis();
				ctx.mDTC=dtc;
				Log.i(TAG, "state changed, DTC CREATE");
			}
			break;
		case 1:
			// There is no sleep here: a nonzero result leaves status at 1 for the caller to poll
			// again.
			ret=ctx.mDTC.getConnectStatus();						
			if(ret==0)
			{
				++ctx.status;
				ctx.mLastStatusTimeStampMills=System.currentTimeMillis();
				Log.i(TAG, "state changed, DTC ESTABLISHED");
			}			
			break;
		case 2:{
			dtc=ctx.mDTC;
			
			// The buffer is peeked and removed only after a successful send. A failed frame
			// therefore stays at the head and is resent on the next step with the same frame
			// number.
			ByteBuffer sendBuffer=ctx.mSendBuffers.peek();
			if(sendBuffer!=null)
			{
				ret=dtc.sendFrame(sendBuffer, ctx.mSendFrameInfo);
				if(ret==0)
				{
					ctx.mSendBuffers.remove();
					
					// Frame numbers count successful sends, and unInitDTCContext does not reset
					// them.
					ctx.mSendFrameInfo.mFrameNO++;
				}
			}
			else
			{
				// A new receive buffer is made on every call. A larger one from the 4002 path is
				// not kept, so each large frame grows it again.
				ByteBuffer buffer=ByteBuffer.allocate(ctx.defaultBufferSize);
				buffer.order(ByteOrder.LITTLE_ENDIAN);
				do {
					ret=dtc.recvFrame(buffer, ctx.mFrameInfo);
					// 4002 means the frame did not fit, and mFrameLen then holds the size needed.
					// Example: a 3000-byte frame against the 1024 default reallocates to 3000
					// bytes and reads again.
					if(ret==4002)
					{
						Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", buffer.capacity(),ctx.mFrameInfo.mFrameLen));
						try {
							buffer=ByteBuffer.allocate(ctx.mFrameInfo.mFrameLen);
							System.gc();
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							ret=-5007;// android_error_outofmemory
							break;
						}
						
						buffer.order(ByteOrder.LITTLE_ENDIAN);
					}
				} while (ret==4002);
				if(ret==0)
				{
					// Flip turns the bytes written so far into the readable range the callback
					// sees.
					buffer.flip();
					DTCDataCallback cb=ctx.callback;
					if(cb!=null)
					{
						cb.onDTCData(buffer, ctx.mFrameInfo);
					}
				}	
			}
		}
			break;
		default:
			break;
		}
		
		return ret;
	}
	
	/**
	 * mStreamInfo is kept, so calling nextStep again reconnects with the same IP, port and token;
	 * queued sends are dropped.
	 */
	public static void unInitDTCContext(DTCContext ctx)
	{
		if(ctx.mDTC!=null)
		{
			ctx.mDTC.close();
			ctx.mDTC=null;
		}
		ctx.status=0;
		ctx.mSendBuffers.clear();
	}
}
