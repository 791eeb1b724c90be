/*
 * Full-screen camera screen that captures a photo, lets the user retake or confirm it, and returns
 * a thumbnail path to the caller. initViews sizes the surface to the screen, SurfaceHolder
 * callbacks open the camera and start preview, and onResume and onPause reopen and release it
 * through the CameraInterface singleton. isHasSurface records whether a surface exists and chooses
 * between restarting preview directly and registering again for surface events. After a capture
 * the fab is hidden and the operator panel shown; cancel restarts preview, and sure saves, rotates
 * in portrait, makes a thumbnail and finishes with RESULT_OK.
 */
package com.veltavio.fastcheck.camera;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.util.ImageUtil;

import java.io.File;

public class CameraActivity extends BaseActivity implements CameraInterface.CamOpenOverCallback, SurfaceHolder.Callback {

    private CameraSurfaceView surfaceView = null;
    private FloatingActionButton fab;
    /**
     * True from surfaceCreated until surfaceDestroyed; onResume and onPause branch on it.
     */
    private boolean isHasSurface = false;
    private TextView cancel;
    private TextView sure;
    /**
     * Latest capture handed to takePicture, kept until sure saves it or a newer capture replaces
     * it.
     */
    private byte[] data;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews()
    {
        surfaceView = (CameraSurfaceView) findViewById(R.id.surfaceView);
        this.fab = (FloatingActionButton)findViewById(R.id.fab);
        this.cancel = (TextView) findViewById(R.id.cancel);
        this.sure = (TextView) findViewById(R.id.sure);

        this.cancel.setOnClickListener(this);
        this.sure.setOnClickListener(this);
        this.fab.setOnClickListener(this);

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
        Point p = DisplayUtil.getScreenMetrics(this);
        // Width and height are swapped in landscape: with p = (1080, 1920) the surface becomes
        // 1920 wide and 1080 high there, and 1080 by 1920 otherwise.
        if (AppContext.isLandscape())
        {
            params.width = p.y;
            params.height = p.x;
        }else
        {
            params.width = p.x;
            params.height = p.y;
        }
        surfaceView.setLayoutParams(params);
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.fab:
                try
                {
                    // takePicture(byte[]) is the callback that stores the capture and swaps the
                    // fab for the confirm panel.
                    CameraInterface.getInstance().doTakePicture();
                } catch (Exception e)
                {
                    // a failed capture leaves the preview running
                }
                break;
            case  R.id.cancel:
                // Retake: preview resumes and the confirm panel gives way to the fab again; the
                // old bytes stay in data until the next capture.
                CameraInterface.getInstance().restartPreview();
                findViewById(R.id.operator).setVisibility(View.GONE);
                this.fab.setVisibility(View.VISIBLE);
                break;
            case R.id.sure:

                // On a null path nothing further happens and the activity stays open with no
                // result set.
                String filePath = ImageUtil.saveBitmap(this.data);
                if (filePath != null)
                {
                    String thumbfilePath  = ImageUtil.getImagePath();

                    try
                    {

                        // In portrait the saved image is rotated 90 degrees and written back over
                        // the same file, so the thumbnail below is built from the rotated picture.
                        if (!AppContext.isLandscape())
                        {
                            ImageUtil.saveBitmap(ImageUtil.getRotateBitmap(filePath, 90.0F), filePath);
                        }
                        ImageUtil.createImageThumbnail(this, filePath, thumbfilePath, 800, 80);
                        File file = new File(filePath);
                        // The full-size file is only scheduled for deletion at normal VM exit, not
                        // removed now.
                        file.deleteOnExit();
                        Intent intent = new Intent();
                        // The caller receives the thumbnail path, not the full image path, under
                        // the "filePath" extra.
                        intent.putExtra("filePath", thumbfilePath);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /****************************接口CamOpenOverCallback的实现**************************************/
    @Override
    public void cameraHasOpened() {
        // Registers for surface events; surfaceCreated then opens the camera and starts preview.
        this.surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void takePicture(byte[] data) {

        this.data = data;
        this.fab.setVisibility(View.GONE);
        findViewById(R.id.operator).setVisibility(View.VISIBLE);
    }

    /**********************************************************************************************/
    /*****************************接口SurfaceHolder.Callback的实现**********************************/
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing the flag lets the next surfaceCreated start preview again and sends onResume
        // down the re-register path.
        isHasSurface = false;
        CameraInterface.getInstance().doStopCamera();

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The camera is opened on every surface creation, but preview starts only while the flag
        // is clear, so a repeat call with the flag set starts no second preview.
        CameraInterface.getInstance().doOpenCamera(this, this);
        if (!isHasSurface)
        {
            isHasSurface = true;
            CameraInterface.getInstance().doStartPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Every size or format change of the surface asks for an autofocus.
        CameraInterface.getInstance().autoFocus();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        CameraInterface.getInstance().doStopCamera();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // With the surface still alive, the camera is reopened and preview restarted directly on
        // its holder; otherwise the callback is registered and surfaceCreated does that work.
        if (isHasSurface)
        {
            CameraInterface.getInstance().doOpenCamera(this, this);
            CameraInterface.getInstance().doStartPreview(this.surfaceView.getHolder());
        }else
        {
            cameraHasOpened();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The camera is released on every pause, but the callback is removed only when no surface
        // exists, since onResume adds it back in exactly that case.
        CameraInterface.getInstance().doStopCamera();
        if (!isHasSurface)
        {
            this.surfaceView.getHolder().removeCallback(this);
        }
    }

    /**
     * onStop and onRestart only call the base class; all camera release happens in onPause,
     * surfaceDestroyed and onDestroy.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
}
