/*
 * Uses the same handle lifecycle as the encoder. decoder_create stores the native handle,
 * decoder_decode passes it together with a DecodeParam, and decoder_close frees it and resets it
 * to 0. Subclasses drive these protected methods.
 */
package com.melraro.va.libs;

/**
 * JNI wrapper around the native software H.264/H.265 decoder, which draws decoded pictures on a
 * Surface and can hand them out as RGB565; one native handle per instance, 0 meaning none.
 */
public class VideoDecoder {

    /** One decode: the coded frame in, the picture (RGB565) and its size out. */
    public static class DecodeParam {
        /**
         * Native code can only reach these fields by name, so renaming any of them breaks
         * decoding.
         */
        public byte[] buffer;
        public int offset;
        public int length;
        public byte[] imgRGB;
        public int out_offset;
        public int out_length;
        public int width;
        public int height;
        public int h265;
    }

    static {
        System.loadLibrary("VIDEO_DECODER_ANDROID");
    }

    private int mHandler;
    private DecodeParam mParam;

    protected void decoder_create(int width, int height, Object surface) {
        // The native side writes the handle into this one-element array.
        int[] handler = new int[1];
        create(width, height, surface, handler);
        mHandler = handler[0];
    }

    protected void decoder_close() {
        // The 0 check makes a repeated or early close a no-op.
        if (0 != mHandler) {
            close(mHandler);
            mHandler = 0;
        }
    }

    /** The same param object on every call, to spare an allocation per frame. */
    protected DecodeParam createReusableParam() {
        // Callers must finish with one frame's fields before the next decode overwrites them in
        // this same object.
        if (mParam == null) {
            mParam = new DecodeParam();
        }
        return mParam;
    }

    /** >= 0 when a picture came out (its size is then in param.width/height). */
    protected int decoder_decode(DecodeParam param) {
        return decode(mHandler, param);
    }

    private static native void create(int width, int height, Object surface, int[] handler);

    private static native int decode(int handler, DecodeParam param);

    private static native void close(int handler);
}
