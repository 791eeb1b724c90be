/*
 * A TSTextureView that leaves measuring to TextureView (bEx is true) and instead fits the drawing
 * area inside the view. Mode 0 limits by width and mode 1 limits by height. Its setVideoSize
 * always stores the given size, with no 288-line adjustment, no change check and no attacher
 * update.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TSTextureViewEx extends TSTextureView {

    public TSTextureViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bEx = true;
    }

    public TSTextureViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        bEx = true;
    }

    public TSTextureViewEx(Context context) {
        super(context);
        bEx = true;
    }


    @Override
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        initDrawingSize();
    }

    @Override
    protected void initDrawingSize() {
        // For a 1080-wide view and 1920x1080 video, mode 0 draws 1080 x 607 after truncation; mode
        // 1 with a 600-high view gives 1066 x 600. Other modes keep the previous drawing size.
        if (mScaleMode == 0) {
            int canvasWidth = getWidth();
            int canvasHeigth = getHeight();
            mDrawingWidth = Math.min(mVideoWidth, canvasWidth);
            float dx = mVideoHeight / (mVideoWidth * 1.0f);
            mDrawingHeight = (int) (mDrawingWidth * dx);
        } else if (mScaleMode == 1) {
            int canvasWidth = getWidth();
            int canvasHeigth = getHeight();
            mDrawingHeight = Math.min(mVideoHeight, canvasHeigth);
            mDrawingWidth = (int) ((mVideoWidth / (mVideoHeight * 1.0f)) * mDrawingHeight);
        }
    }


}
