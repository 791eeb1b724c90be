/*
 * Wraps a native MP4 writer from the mp4v2 library, which loads together with the class. open
 * stores the native handle only when the call returns 0. The pump methods feed video or audio byte
 * ranges to that handle and log any non-zero result. close releases the handle and resets it to 0,
 * so the same instance can be opened again. The owner is held weakly and reads as null once it has
 * been collected.
 */
package com.melraro.va;

import com.melraro.log.Log;

import java.lang.ref.WeakReference;

import junit.framework.Assert;

public class Mp4Recorder
{
	private static final String TAG = "mp4v2";
	static
	{
		System.loadLibrary("mp4v2");
	}
	
	private int mHandle = 0;
	
	public int open(String flnm)
	{
		Assert.assertTrue(mHandle==0);
		// The native call returns the new handle through this one-element array.
		int[] handle = new int[1];
		int ret = open(flnm, handle);
		if(ret == 0)
			mHandle = handle[0];
		return ret;
	}
	
	public synchronized void close()
	{
		Assert.assertTrue(mHandle!=0);
		close(mHandle);
		mHandle=0;
	}
	
	public static native int startup();
	public static native void cleanup();
	
	private static native int open(String flnm, int[] handle);
	private static native void close(int handle);
	
	private static native int pumpVideoFrame(int handle, byte[] frame, int offst, int len);
	private static native int pumpAudioFrame(int handle, byte[] frame, int offst, int len);
	
	public synchronized int pumpVideoFrame(byte[] frame, int offst, int len)
	{
		int ret = pumpVideoFrame(mHandle, frame, offst, len);
		if(ret!=0)
			Log.e(TAG, "pumpVideoFrame return:" + ret);
		return ret;
	}
	
	public synchronized int pumpAudioFrame(byte[] frame, int offst, int len)
	{
		int ret = pumpAudioFrame(mHandle, frame, offst, len);
		if(ret!=0)
			Log.e(TAG, "pumpAudioFrame return:" + ret);
		return ret;
	}
	
	private WeakReference mOwer;
	
	public void setOwner(Object obj)
	{
		if(obj == null)
			mOwer = null;
		else
			mOwer = new WeakReference(obj);
	}
	
	public Object getOwner()
	{
		return mOwer!=null?mOwer.get():null;
	}
}
