/*
 * Holds one native audio-processing context as an int handle. creat allocates and configures it,
 * processStream and analyzeReverseStream pass ranges of PCM shorts to it, and close frees it and
 * zeros the handle. Parceling writes only that int, so an unparceled copy points at the same
 * native context rather than a new one. ENABLE is fixed once, by whether qx_apm loaded.
 */
package com.melraro.va;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Native audio processing context; every call but globalInit and globalFree, which the library
 * binds by their own names, becomes a no-op when qx_apm fails to load.
 */
public class QXAPM implements Parcelable
{
	private static final String TAG = "APM";
	private static final boolean ENABLE;
	static
	{
		boolean enable = false;
		try
		{
			System.loadLibrary("qx_apm");
			enable = true;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		ENABLE = enable;
	}
	
	private int mContext;
	
	public QXAPM(Parcel in)
	{
		mContext = in.readInt();
	}
	
	public QXAPM()
	{
	}
	
	public synchronized void creat(int[] params)
	{
		if(ENABLE)
		{
			int[] ctx = new int[1];
			// If creation fails, mContext keeps its earlier value and no parameters are sent.
			if(create(ctx)==0)
			{
				mContext = ctx[0];
				// With no params given, a seven-entry array is sent, holding 8000, 1 and 100 in
				// its first three slots and zeros after them.
				if(params==null)
				{
					params = new int[7];
					params[0]=8000;
					params[1]=1;
					params[2]=100;
				}
				setParam(mContext, params);
			}
		}
	}
	
	public synchronized void close()
	{
		if(ENABLE)
		{
			// The zero check lets close run more than once without freeing the same context twice.
			if(mContext!=0)
			{
				delete(mContext);
				mContext=0;
			}
		}
	}
	
	private static native int create(int[] ctx);
	private static native void delete(int ctx);
	private static native int processStream(int ctx, short[] pcm_data, int offs, int length, int[] pVADActive);
	private static native int analyzeReverseStream(int ctx, short[] pcm_data, int offs, int length);
  
	public synchronized int analyzeReverseStream(short[] pcm_data, int offs, int length)
	{
		if(ENABLE)
		{
			return analyzeReverseStream(mContext, pcm_data, offs, length);
		}
		return 0;
	}
	
	public synchronized int processStream(short[] pcm_data, int offs, int length, int[] pVADActive)
	{
		if(ENABLE)
			return processStream(mContext, pcm_data, offs, length, pVADActive);
		return 0;
	}
	
	private static native int setParam(int ctx, int[] params);
	private static native int getParam(int ctx, int[] params);
	
	/**
	 * 初始化全局数据
	 * 其他函数使用前需要先调用此函数
	 * @return
	 */
	public native int globalInit();
	
	/**
	 * 在其他函数被调用完成之后调用此函数
	 * @return
	 */
	public native int globalFree();
	
	public static final Parcelable.Creator<QXAPM> CREATOR = new Parcelable.Creator<QXAPM>()
	{

		@Override
		public QXAPM createFromParcel(Parcel source)
		{
			return new QXAPM(source);
		}

		@Override
		public QXAPM[] newArray(int size)
		{
			return new QXAPM[size];
		}

	};
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mContext);
	}
}
