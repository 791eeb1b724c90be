/*
 * Surface view for the camera preview that keeps the screen on while its surface is shown.
 */
package com.veltavio.fastcheck.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 相机预览画面
 */
public class CameraSurfaceView extends SurfaceView {

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().setKeepScreenOn(true);
    }
}
