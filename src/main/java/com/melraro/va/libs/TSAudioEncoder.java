/*
 * Wraps a native audio encoder that uses the same handle lifecycle as the decoder. The algorithm
 * is chosen once in create from the listed codes, with ADPCM as the default. create stores the
 * native handle, encode passes it on each call, and close releases it and zeroes it. calcVolume is
 * separate and turns a PCM buffer into a 0 to 255 level.
 */
package com.melraro.va.libs;

public class TSAudioEncoder {
	private int mHandler;
	/**
	 * Algorithm codes passed unchanged to the native create.
	 */
	public final static int AUDIO_FRAMEALG_ADPCM = 1;
	public final static int AUDIO_FRAMEALG_G711A = 3;
	public final static int AUDIO_FRAMEALG_G711U = 4;
	public final static int AUDIO_FRAMEALG_AMR = 5;

	static {
		System.loadLibrary("AUDIO_ENCODER_ANDROID");
	}

	public void create() {
		create(AUDIO_FRAMEALG_ADPCM);
	}

	public void create(int nAlg) {
		int[] handler = new int[1];
		TSAudioEncoder.create(nAlg, handler);
		mHandler = handler[0];
	}

	public int encode(short[] pIn, int dwInSize, int dwInSampleRate, byte[] pEncBuf, int dwStationNo, int[] pdwEncBufLen) {
		return TSAudioEncoder.encode(mHandler, pIn, dwInSize, dwInSampleRate, pEncBuf, dwStationNo, pdwEncBufLen);
	}

	/**
	 * Takes the peak absolute sample and divides it by 32, capped at 255; for example a peak of
	 * 4000 gives 125 and a peak of 32767 gives 1023, which is capped to 255. An empty buffer gives
	 * 0.
	 */
	static short calcVolume(short[] buffer) {
		short sMaxVol = 0;
		short sAbsVol = 0;
		for (int i = 0; i < buffer.length; i++) {
			sAbsVol = (short) Math.abs(buffer[i]);
			if (sAbsVol > sMaxVol)
				sMaxVol = sAbsVol;
		}

		sMaxVol = (short) (sMaxVol >> 5);
		if (sMaxVol > 255)
			sMaxVol = 255;

		return sMaxVol;
	}

	public void close() {
		// Zero marks a closed encoder, so a repeated close does nothing.
		if (0 != mHandler) {
			TSAudioEncoder.close(mHandler);
			mHandler = 0;
		}
	}

	private static native void create(int nAlg, int[] handler);

	private static native int encode(int handler, short[] pIn, int dwInSize, int dwInSampleRate, byte[] pEncBuf, int dwStationNo, int[] pdwEncBufLen);

	private static native void close(int handler);

}
