/*
 * Wraps a native audio decoder. Loading the class loads the library and calls startup once. create
 * stores the native handle returned through a one-element array, decode passes that handle on each
 * call, and close releases it and sets it back to zero, so create must come before decode.
 */
package com.melraro.va.libs;

public class TSAudioDecoder {
	private int mHandler;

	static {
		System.loadLibrary("AUDIO_DECODER_ANDROID");
		startup();
	}

	public void create() {
		int[] handler = new int[1];
		TSAudioDecoder.create(handler);
		mHandler = handler[0];
	}

	public int decode(byte[] pIn, int dwInLen, int dwInSampleRate, short[] pSample, int dwSampleStart, int[] pdSample) {
		return TSAudioDecoder.decode(mHandler, pIn, dwInLen, dwInSampleRate, pSample, dwSampleStart, pdSample);
	}

	public void close() {
		// Zero means no open handle, so a repeated close does nothing.
		if (0 != mHandler) {
			TSAudioDecoder.close(mHandler);
			mHandler = 0;
		}
	}

	private static native void create(int[] handler);

	private static native int decode(int handler, byte[] pIn, int dwInLen, int dwInSampleRate, short[] pSample, int dwSampleStart, int[] pdSample);

	private static native void close(int handler);

	private static native void startup();

}
