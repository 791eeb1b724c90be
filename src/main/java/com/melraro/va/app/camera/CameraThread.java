/*
 * Runs all camera work on one looper thread, so opening, preview, encoding and release happen in
 * the order callers post them. startThread blocks until run has built the handler. The public
 * methods only enqueue messages, so a sequence such as switchCamera's six steps runs as one
 * ordered batch. Settings from setVideoParam live in fields the handler reads when it handles a
 * message. Errors go to the ResultReceiver, and preview sizes are remembered per camera id in the
 * default shared preferences.
 */
package com.melraro.va.app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;

/**
 * A thread with its own looper that owns the device camera. The public calls post messages to
 * the thread's handler (built by initHandler), whose codes are: 1 open the camera (arg1 id, obj
 * VideoParam), 2 start the preview, -2 stop it, -1 release the camera, 4 feed a preview buffer,
 * 6 acquire the encoder, 7 release it, 12 take a picture (obj the callback).
 */
@SuppressWarnings("deprecation")
public class CameraThread extends Thread {

    private static final String PREF_PREVIEW_WIDTH = "camera-preview-width-";
    private static final String PREF_PREVIEW_HEIGHT = "camera-preview-height-";

    /**
     * Width then height; these are defaults until setVideoParam overrides them.
     */
    protected int[] mSize = new int[]{640, 480};
    protected int[] mTakePictureSize = new int[]{1280, 720};
    protected int mJpegQuality = 80;
    /**
     * volatile so that other threads see the value the camera thread last set.
     */
    protected volatile Camera mCamera;
    protected int mCameraId;
    protected int mDisplayOrientationDegree;
    /**
     * -1 until a VideoParam gives a rotation.
     */
    protected int mFrameRotateDegree = -1;
    protected int mScreenRotation;
    protected NoLeakHandler mHandler;
    protected ResultReceiver mRR;
    protected ResultReceiver mRecordResultRR;
    protected int mKeyFrmCount;
    protected boolean mFirstKeyfrmFethced;
    protected int mFrameCount;
    protected boolean mIsWaitingKeyFrm;
    /**
     * An empty callback, so focus results are ignored.
     */
    protected Camera.AutoFocusCallback mAutoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
        }
    };
    protected volatile SurfaceView mSurfaceView;
    protected int mBitRate = 500 * 1000;
    protected int mFrameRate = 10;
    protected volatile TakeShotCallback mTakeShotCallback;

    /**
     * A priority from android.os.Process, applied when the thread starts running.
     */
    private final int mBackgroundPriority;

    public CameraThread(String name, int bgPriority) {
        super(name);
        mBackgroundPriority = bgPriority;
    }

    @Override
    public void run() {
        // Called on the thread itself, because setThreadPriority acts on the calling thread.
        android.os.Process.setThreadPriority(mBackgroundPriority);
        // Prepared before the handler is built, so the handler binds to this thread's looper.
        Looper.prepare();
        // The handler is built and notifyAll is called under the lock startThread waits on, so the
        // waiting caller sees mHandler once it is set.
        synchronized (this) {
            initHandler();
            notifyAll();
        }
        Looper.loop();
    }

    /** Builds mHandler on this thread; subclasses give their own handler. */
    protected void initHandler() {
        mHandler = new NoLeakHandler(this);
    }

    /** Starts the thread and returns once its handler is ready. */
    public void startThread(ResultReceiver rr) {
        // Set before start so that errors raised on the new thread reach it.
        mRR = rr;
        start();
        synchronized (this) {
            // Loops to absorb spurious wakeups; an interrupt returns early, possibly before the
            // handler has been built.
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /** Ends the loop after the messages already queued, and waits for the thread. */
    public void stopThread() {
        NoLeakHandler h = mHandler;
        if (h != null) {
            // quitSafely still runs the messages already due, so a stopCamera posted just before
            // still releases the camera.
            h.getLooper().quitSafely();
            // Joining from the thread itself would never return, so in that case the method only
            // quits.
            if (Thread.currentThread() != this) {
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setResultReceiver(ResultReceiver rr) {
        mRR = rr;
    }

    public void setVideoParam(VideoParam p) {
        // Each key falls back to the current value, so a VideoParam with only some keys changes
        // only those fields.
        mSize[0] = p.getIntParam(VideoParam.KEY_INT_PREVIEW_WIDTH, mSize[0]);
        mSize[1] = p.getIntParam(VideoParam.KEY_INT_PREVIEW_HEIGHT, mSize[1]);
        mTakePictureSize[0] = p.getIntParam(VideoParam.KEY_INT_TAKE_PICTURE_WIDTH, mTakePictureSize[0]);
        mTakePictureSize[1] = p.getIntParam(VideoParam.KEY_INT_TAKE_PICTURE_HEIGHT, mTakePictureSize[1]);
        mJpegQuality = p.getIntParam(VideoParam.KEY_INT_TAKE_PICTURE_JPEG_QUALITY, mJpegQuality);
        mFrameRotateDegree = p.getIntParam(VideoParam.KEY_INT_FRAME_ROTATE_DEGREE, mFrameRotateDegree);
        mDisplayOrientationDegree = p.getIntParam(VideoParam.KEY_INT_DISPLAY_ROTATE_DEGREE, mDisplayOrientationDegree);
        mCameraId = p.getIntParam(VideoParam.KEY_INT_CAMERA_ID, mCameraId);
        setFrameRate(p.getIntParam(VideoParam.KEY_INT_FRAME_RATE, mFrameRate));
        setBitRate(p.getIntParam(VideoParam.KEY_INT_BIT_RATE, mBitRate));
    }

    /** Opens camera id (-1: the last one) with the encoder and shows its preview on the view. */
    public void startCamera(SurfaceView view, int id) {
        mSurfaceView = view;
        // The handler runs these in order: open camera id (in arg1), acquire the encoder, start
        // the preview.
        mHandler.obtainMessage(1, id, 0).sendToTarget();
        mHandler.sendEmptyMessage(6);
        mHandler.sendEmptyMessage(2);
    }

    public void stopCamera() {
        // The reverse of startCamera: stop the preview, release the encoder, release the camera.
        mHandler.sendEmptyMessage(-2);
        mHandler.sendEmptyMessage(7);
        mHandler.sendEmptyMessage(-1);
    }

    /** Stops the preview but keeps the camera and the encoder. */
    public void pauseCamera() {
        mHandler.sendEmptyMessage(-2);
    }

    /** Shows the preview again, on the given view. */
    public void resumeCamera(SurfaceView view) {
        mSurfaceView = view;
        // Reuses the camera and encoder that are already open.
        mHandler.sendEmptyMessage(2);
    }

    /** Turns to the other camera (back ↔ front) when the device has more than one. */
    public void switchCamera() {
        int n = Camera.getNumberOfCameras();
        if (n > 1) {
            // Cycles through the ids: with 2 cameras 0→1→0, and with 3 the id after 2 is 0. A null
            // param keeps the current settings.
            switchCamera((mCameraId + 1) % n, null);
        }
    }

    public void switchCamera(int id, VideoParam p) {
        mHandler.sendEmptyMessage(-2);
        mHandler.sendEmptyMessage(7);
        mHandler.sendEmptyMessage(-1);
        // The same batch as stopCamera followed by startCamera, with p in obj alongside the new id
        // in arg1.
        mHandler.obtainMessage(1, id, 0, p).sendToTarget();
        mHandler.sendEmptyMessage(6);
        mHandler.sendEmptyMessage(2);
    }

    public void takePicture(Camera.PictureCallback jpegCB) {
        mHandler.obtainMessage(12, jpegCB).sendToTarget();
    }

    public void setFrameRate(int framerate) {
        mFrameRate = framerate;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    /** Gives the camera a preview buffer again (on the camera thread). */
    public void tryFeedCamera() {
        mHandler.sendEmptyMessage(4);
    }

    /** The camera of that id, or null (reported as 273) when it cannot be opened. */
    protected Camera openCameraOf(int id) {
        try {
            // Camera.open throws RuntimeException when the camera is in use or the id is not
            // valid.
            return Camera.open(id);
        } catch (RuntimeException e) {
            Bundle b = new Bundle();
            b.putString("extra_message_detail", e.getMessage());
            // Reports 273 with the exception's message under extra_message_detail.
            reportError(273, b);
            return null;
        }
    }

    protected void reportError(int code, Bundle data) {
        // Copied to a local, so a concurrent setResultReceiver(null) cannot clear it between the
        // check and the send.
        ResultReceiver rr = mRR;
        if (rr != null) {
            rr.send(code, data);
        }
    }

    /** An NV21 frame as a bitmap (through JPEG at the given quality); null if it cannot be read. */
    protected Bitmap nv21ToBitmap(byte[] nv21, int width, int height, int quality) {
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the whole frame; if compression fails, the method returns null.
        if (!image.compressToJpeg(new Rect(0, 0, width, height), quality, out)) {
            return null;
        }
        byte[] jpeg = out.toByteArray();
        // decodeByteArray also returns null for data it cannot decode.
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /** The preview size saved for that camera, into size; false when none was saved. */
    public static boolean getCurrentCameraPreviewSize(Context context, int cameraId, int[] size) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The keys end with the camera id, so camera 1 uses "camera-preview-width-1"; 0 means
        // nothing was saved.
        int w = p.getInt(PREF_PREVIEW_WIDTH + cameraId, 0);
        int h = p.getInt(PREF_PREVIEW_HEIGHT + cameraId, 0);
        if (w <= 0 || h <= 0) {
            return false;
        }
        size[0] = w;
        size[1] = h;
        return true;
    }

    /** Saves the preview size the camera gave, for the current camera. */
    public static void saveCameraPreviewSize(Context context, int[] size) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        // The camera is read from "current_camera_id" in preferences (0 if absent), not from any
        // thread's mCameraId. apply writes asynchronously.
        int id = p.getInt("current_camera_id", 0);
        p.edit().putInt(PREF_PREVIEW_WIDTH + id, size[0]).putInt(PREF_PREVIEW_HEIGHT + id, size[1]).apply();
    }
}
