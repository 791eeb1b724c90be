/*
 * Loads the native library with the class and sets up one text region when the native init
 * succeeds. onVideo then stamps the formatted current time onto each frame passed to it.
 */
package com.melraro.va.app.camera;

import android.content.Context;

import com.melraro.android.library.VideoAdd;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the current time onto the camera's YUV frames before they are encoded (an OSD through
 * the native VideoAdd text overlay).
 */
public class AddVideoOverlay {

    static {
        System.loadLibrary("VideoAdd");
    }

    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    private int mRegion;

    public AddVideoOverlay(Context context) {
        if (VideoAdd.Init(context.getPackageName(), "") == 0) {
            // mRegion stays 0 if Init fails or CreateRegion returns 0, and onVideo then does
            // nothing.
            mRegion = VideoAdd.CreateRegion();
        }
    }

    /** Draws the time at the top left of the w x h luma plane, in place. */
    public void onVideo(byte[] yuv, int w, int h) {
        if (mRegion == 0) {
            return;
        }
        // The text is set again for every frame, so the stamp shows the time of each call.
        VideoAdd.AddText(mRegion, 8, 8, mFormat.format(new Date()), 0xffffffff);
        // The same array is both source and destination, so the frame is changed in place.
        VideoAdd.FrameAdd(yuv, yuv, w, h, w, 1);
    }
}
