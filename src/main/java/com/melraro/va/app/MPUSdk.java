/*
 * Static helpers that drive a video/audio unit channel: each call casts the given TSChannel to MPU
 * and forwards to it, or delegates to MCHelper for request/response exchanges.
 * sendCSUEventWithIgnoreFlag builds an XML event document and sends it as a notify, and joinMR
 * copies the scheduler's reply into a caller-supplied StreamInfo. Channel return codes are mapped
 * consistently: 0 is success, a negative value becomes an IOException, and the stream adapters
 * treat 1 as "retry later". AudioInputStream and AudioOutputStream expose the channel's audio
 * frames through java.io streams.
 */
package com.melraro.va.app;

import android.content.Context;
import android.os.Bundle;

import com.melraro.channel.MPU;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;
import com.melraro.client.TSEvent;
import com.melraro.client.TSXMLHelper;
import com.melraro.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class MPUSdk {
	private static final String TAG = "MPUSdk";
	/**
	 * Written as the Type attribute of the Src element in outgoing events; 0xc9 is 201, which fits
	 * in a short.
	 */
	public static final short TYPE_PU = 0xc9;

    public static final int DEFAULT_WIDTH = 640, DEFAULT_HEIGHT = 480;
	public static final int DEFAULT_PICTURE_WIDTH = 1920, DEFAULT_PICTURE_HEIGHT = 1080;
    public static final int DEFUALT_FRAMERATE = 10;
    public static final int DEFUALT_BITRATE = 500*1000;

    public static final String ACTION_CHANNEL_BROKEN = "action_channel_broken";

	/**
     * 是否使用本地摄像头和mic作为数据源
	 */
	public final static boolean USE_MPU_LOCAL = true;
	

	public static boolean isMyEvent(Context context, TSEvent event)
	{
		// Compares the event's source ID with the ID held by MPUSDKManager, so a null mSrc or
		// mSrcID makes this throw.
		return event.mSrc.mSrcID.equals(MPUSDKManager.getPuid());
	}
	/**
	 * 设置音视频传输模式
	 * 
	 * @param mode 传输模式
	 */
	public static void setVAMode(TSChannel channel, int mode)
	{
		// The cast throws ClassCastException when the channel is not an MPU; most helpers below
		// rely on the same cast.
		MPU m = ((MPU) channel);
		m.setVATransMode(mode);
	}

    public static void startUp()
    {
        MCHelper.startUp();
    }

    public static void cleanUp()
    {
        MCHelper.cleanUp();
    }

	public static void stopTeamTalk(MPU mChannel) throws IOException
    {
        // A null channel is reported as an IOException, so callers handle one exception type
        // instead of a NullPointerException.
        if (mChannel == null)
        {
            throw new IOException("invalid channel!");
        }

        mChannel.stopTeamTalk();
    }

    public static void stopTalk(MPU mChannel) throws IOException
    {
        if (mChannel == null)
        {
            throw new IOException("invalid channel!");
        }

		mChannel.stopTalk();

    }

	public static void startLoop(TSChannel channel)
	{

		channel.startLoop();

	}

	public static int sendCSUEvent(TSChannel channel, String id, short receiverType, String receiverID, Object... desc)
	{
		// Always sends with the Ignore attribute set to 1.
		return sendCSUEventWithIgnoreFlag(channel, id, receiverType, receiverID, true, desc);
	}

	/**
	 * Builds the tree M(Type=Event) > E > Src > Res plus Desc, serialises it and passes the string
	 * to sendNotify. Returns 0 without sending if the XML parser cannot be configured; otherwise
	 * returns sendNotify's result.
	 */
	public static int sendCSUEventWithIgnoreFlag(TSChannel channel, String id, short receiverType, String receiverID, boolean pushImmediately, Object... desc)
	{
		int result = 0;
		
		try {
			
			MPU mpu = (MPU)channel;

			Element rootElement = TSXMLHelper.createElement(null, "M", "Type", "Event");

			// Time is in whole seconds, e.g. 12345678 ms gives 12345; pushImmediately maps to
			// Ignore 1 or 0.
			Element eventElement = TSXMLHelper.createElement(rootElement, "E", "ID", id, "Time",
                    (System.currentTimeMillis() / 1000),
					"Ignore", pushImmediately ? 1 : 0,
					"Level", TSEvent.Level.Notify);
			
			
			Element srcElement = TSXMLHelper.createElement(eventElement, "Src", "Type", TYPE_PU, "ID", mpu.getPuid());
			// The resource is always described as type ST at index 0, named and described from the
			// channel itself.
			TSXMLHelper.createElement(srcElement, "Res", "Type", "ST", "Idx", 0, "Name", mpu.getName(), "Desc", mpu.getDesc());
			
			// desc is forwarded to the same helper as the other elements' attribute lists, so it
			// is expected in that shape.
			TSXMLHelper.createElement(eventElement, "Desc", desc);

			String eventString = TSXMLHelper.node2string(rootElement);
			
			result = mpu.sendNotify(eventString, 3, receiverType, receiverID);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public static int queryLastGPSData(TSChannel channel, MCHelper.GPSDataInfo[] result)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException
    {
        ArrayList<MCHelper.GPSDataInfo> arrayList = new ArrayList<MCHelper.GPSDataInfo>();
        // The array entries are copied into a fresh list; any entries the callee adds to the list
        // never reach the caller's array, whose length cannot change.
        Collections.addAll(arrayList, result);

        return MCHelper.queryLastGPSData(channel, arrayList);
    }
	
	public static void writeGPSFrame(TSChannel channel, double longitude, double latitude, double altitude,
                                     double gpsSpeed, double driverspeed) throws IOException {
        MPU mpu = (MPU)channel;

        int result= mpu.writeGPSFrame(longitude, latitude, altitude, gpsSpeed, driverspeed, 2);

        // Only a negative result throws; 0 and positive results both return silently.
        if (result ==0)
        {
            //ok
        }
        else if (result < 0)
        {
            throw new IOException("write gps frame result : " + result);
        }
    }


	public static void stopVideo(TSChannel channel) throws IOException {
		if (channel == null)
        {
			throw new IOException("channel is closed!!!");
		}
		MPU mpu = (MPU)channel;
		
		mpu.stopVideo();
	}

    public static void teamTalkSectionEnd(TSChannel channel) throws IOException
    {
        // Unlike stopVideo, a null or non-MPU channel is ignored quietly instead of throwing.
        if (channel == null || !(channel instanceof MPU))
        {
            return ;
        }
        MPU mpu = (MPU)channel;

        mpu.postTeamtalkSessionEnd();
    }

	public static boolean writeVideoFrame(TSChannel channel, ByteBuffer dataBuffer) throws IOException {
        boolean result = false;

		if (channel == null)
        {
			throw new IOException("channel is closed!!!");
		}
		MPU mpu = (MPU)channel;

        // 帧头：偏移8为帧类型，偏移12、14为宽、高
        byte frameTypeVal = dataBuffer.get(dataBuffer.position() + 8);
        int width = dataBuffer.getShort(dataBuffer.position() + 12);
        int height = dataBuffer.getShort(dataBuffer.position() + 12 + 2);

		// dataBuffer.array() requires a heap buffer with an accessible array; a direct or
		// read-only buffer throws here.
		int ret = mpu.writeVideoFrame(0, dataBuffer.array(), dataBuffer.position(),
                dataBuffer.remaining(), frameTypeVal, width, height);

        // Returns true for 0, false for a positive result, and throws for a negative one.
        if (ret == 0)
        {
            result = true;
        }
        else if (ret < 0)
        {
            throw new IOException("write video frame result : " + ret);
        }

		return result;
	}
	
	public static void addRes(TSChannel channel, String resType, String resName) 
	{
		MPU mpu = (MPU)channel;
		mpu.addRes(resType, resName, "");
	}

	public static int joinMR(TSChannel channel, String mrID, String hashedPwd, String hashedCtlPwd, MCHelper.StreamInfo gotStreamInfo) 
		throws ParserConfigurationException, InterruptedException, SAXException, IOException 
	{
		MCHelper.ResInfo resInfo = new MCHelper.ResInfo(null, "ST", 0); //TODO 最后一个镜头。
		// Builds the JoinMR control request on resource ST index 0 and adds room name, password
		// and control mode attributes.
		Element p = MCHelper.generateCommonCTLRoot(channel, "C_SCHEDULER_JoinMR", resInfo);
		TSXMLHelper.addAttrs(p, "Name", mrID, "Password", hashedPwd, "CtlMode", hashedCtlPwd);
		Element[] params = new Element[]{p}; 
		int ret = MCHelper.requestCommonResp(params, (byte) 5, null, null, channel);
		if (ret == 0)
		{
			/**
			 *  结果字段包括 IP,Port,UDPPort, Token
			 */
			p = params[0];
			gotStreamInfo.mIP = p.getAttribute("IP");
			// DOM getAttribute returns an empty string for a missing attribute, so a reply without
			// Port makes parseInt throw NumberFormatException out of this method.
			gotStreamInfo.mPort = Integer.parseInt(p.getAttribute("Port"));
			gotStreamInfo.mToken = p.getAttribute("Token");
            try
            {
                // UDPPort is optional: a missing or non-numeric value falls back to 0 instead of
                // failing the join.
                gotStreamInfo.mUDPPort = Integer.parseInt(p.getAttribute("UDPPort"));
            }
            catch (Exception ex)
            {
                gotStreamInfo.mUDPPort = 0;
            }
		}

		return ret;
	}

    public static int startTeamTalk(TSChannel channel, String mrID,int udpPort, String token)
    {
        MPU mpu = (MPU)channel;
        return mpu.startTeamTalk(mrID,udpPort,token);
    }

	/**
	 * TODO 请自行正确处理返回值。
	 * 
	 * @param gotStreamInfo 需要提供一个有效的object
     */
	public static int requestStartTalk(TSChannel channel, MCHelper.ResInfo elementInfo, MCHelper.StreamInfo gotStreamInfo)
			throws InterruptedException, ParserConfigurationException, SAXException, IOException
    {
		// Passes false as the last flag to MCHelper.startTalk; gotStreamInfo must be non-null, as
		// the Javadoc notes.
		return MCHelper.startTalk(channel, elementInfo, gotStreamInfo, false);
	}

    public static int requestTokenPair(TSChannel channel, Bundle gotResult)
            throws InterruptedException, ParserConfigurationException, SAXException, IOException
    {
        return MCHelper.requestTokenPair(channel, gotResult);
    }

	public static int startTalk(TSChannel channel, String mrID,int udpPort, String token)
	{
		MPU mpu = (MPU)channel;
		return mpu.startTalk(mrID,udpPort,token);
	}

	/**
	 * Adapts the channel's audio reads to an InputStream; only the array form of read reaches the
	 * channel.
	 */
	public static class AudioInputStream extends InputStream
    {
        private TSChannel mChannel;

        public AudioInputStream(TSChannel channel)
        {
            this.mChannel = channel;
        }

        @Override
        public int read() throws IOException {

            return 0;
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {

            MPU mChannel = (MPU) this.mChannel;
            if (mChannel == null)
            {
                throw new IOException("stream is closed!");
            }
            // Returns whatever readAudioFrame reports, as the count for this read.
            return mChannel.readAudioFrame(buffer, byteOffset, byteCount);
        }

        @Override
        public void close() throws IOException {
            super.close();

            // Clearing the channel makes any later read throw "stream is closed!".
            mChannel = null;
        }
    }


	/**
	 * Adapts the channel's audio writes to an OutputStream; the array form of write pushes each
	 * buffer as one frame.
	 */
	public static class AudioOutputStream extends OutputStream
    {
		private final TSChannel mChannel;
        public AudioOutputStream(TSChannel channel)
        {
            this.mChannel = channel;
        }

        @Override
        public void close() throws IOException {
            super.close();

        }

        @Override
        public void write(int oneByte) throws IOException {

        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException
        {
            MPU mChannel = (MPU) this.mChannel;
            if (mChannel == null) {
                throw new IOException("stream is closed!");

            }

            int result = 0;
            // Retries the same frame every 10 ms while writeAudioFrame returns 1; 0 ends the loop,
            // negative throws, and any other value also ends it because the loop condition fails.
            do
            {
                result = mChannel.writeAudioFrame(0, buffer, offset, count);


                if (result == 0)
                {
                    break;
                }
                else if (result < 0)
                {
                    throw new IOException("write audio frame result : " + result);
                }
                else if (result == 1)
                {
                    Log.i(TAG, String.format("write audio would block,retry after 10ms."));
                    // On interrupt the interrupt flag is restored and the loop exits, so the frame
                    // is dropped without an exception.
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        //回复线程中断状态  DO NOT ignore it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                else
                {
                    //should not reached.
                }
            } while (result == 1);

        }
    }
}
