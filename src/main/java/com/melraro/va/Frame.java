/*
 * Carries one media unit as a slice of a byte array, length bytes starting at offset, plus its
 * type code, key-frame flag, timestamp and codec details. The type and key-frame constructor
 * stamps the current time. The variant that takes a timestamp chains through it and then
 * overwrites that time. objEx is transient, so it is dropped when a frame is serialized.
 */
package com.melraro.va;

import java.io.Serializable;

public class Frame implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	public final static byte FRAME_TYPE_VIDEO = 1;
	public final static byte FRAME_TYPE_AUDIO = 2;
	public final static byte FRAME_TYPE_DATA = 3;
	public final static byte FRAME_TYPE_GPS = 4;
	public final static byte FRAME_TYPE_OA = 5;
	//jpg图片
	public final static byte FRAME_TYPE_PICTURE = 6;
	public final static byte FRAME_TYPE_IA = 6;
	
	public long timeStamp;
	public byte[] data;
	public int offset;
	public int length;
	public byte keyFrmFlg; // 用来标识关键帧。
	public byte type;
	public byte alg;
	public int mFrameIdx;
	public int h265;
	public int width;
	public int height;
	public transient Object objEx;

	public Frame(byte type, byte[] data, int offset, int length, byte keyFrame)
	{
		this(data, offset, length);

		this.type = type;
		this.keyFrmFlg = keyFrame;
		this.timeStamp = System.currentTimeMillis();
	}

	public Frame(byte type, byte[] data, int offset, int length, byte keyFrame, long timestamp)
	{
		this(type, data, offset, length, keyFrame);
		this.timeStamp = timestamp;
	}

	public Frame(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
	
	public Frame()
	{
	}
	
	public Frame(int length)
	{
		this.data = new byte[length];
		this.offset = 0;
		this.length = length;
	}

	/**
	 * Only a flag of exactly 1 counts as a key frame.
	 */
	public boolean isKeyFrame()
	{
		return keyFrmFlg == 1;
	}

	@Override
	public String toString()
	{
		return "Frame [offset=" + offset + ", length=" + length + ", keyFrmFlg=" + keyFrmFlg + ", type=" + type + "]";
	}
	
	/**
	 * Widens the window back to the whole buffer; data must be non-null or this throws.
	 */
	public void clear()
	{
		offset = 0;
		length = data.length;
	}
}
