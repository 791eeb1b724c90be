/*
 * Keeps the native encoder handle in mHandler. create fills it, encode passes it to every native
 * call, and close releases it and resets it to 0.
 */
package com.melraro.va.libs;

/**
 * JNI wrapper around the native H.264 software encoder; one native handle per instance, 0
 * meaning none.
 */
public class TSVideoEncoder {
    /**
     * 0 before create and after close.
     */
    private int mHandler;

    static {
        System.loadLibrary("VIDEO_ENCODER_ANDROID");
    }

    /** bitrate in kbps */
    public void create(int width, int height, int kbps) {
        // The native side returns the new handle through this one-element array.
        int[] handler = new int[1];
        TSVideoEncoder.create(width, height, kbps, handler);
        mHandler = handler[0];
    }

    /**
     * Encodes one YUV picture into out at outOff; the coded length goes to outLen[0]. isKeyFrm[0]
     * asks for a key frame on the way in and tells whether one came out. > 0 when data came out.
     */
    public int encode(byte[] yuv, int off, byte[] out, int outOff, int[] outLen, byte[] isKeyFrm) {
        return TSVideoEncoder.encode(mHandler, yuv, off, out, outOff, outLen, isKeyFrm);
    }

    public void close() {
        // The 0 check makes a second close, or a close without create, do nothing.
        if (0 != mHandler) {
            TSVideoEncoder.close(mHandler);
            mHandler = 0;
        }
    }

    private static native void create(int width, int height, int kbps, int[] handler);

    private static native int encode(int handler, byte[] yuv, int off, byte[] out, int outOff, int[] outLen, byte[] isKeyFrm);

    private static native void close(int handler);
}
