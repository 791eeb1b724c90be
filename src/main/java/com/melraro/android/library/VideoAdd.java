/*
 * Declares static native entry points: an Init and Deinit pair, int region handles from
 * CreateRegion that AddText and CloseRegion take, and FrameAdd over source and destination pixel
 * arrays.
 */
package com.melraro.android.library;

public class VideoAdd {

    public static native int Init(String strPackage, String strKey);

    public static native void Deinit();

    public static native int CreateRegion();

    public static native void CloseRegion(int region);

    public static native void AddText(int region, int x, int y, String str, int argb);

    public static native int FrameAdd(byte[] src, byte[] dst, int width, int height, int widthStep, int pixelBytes);
}
