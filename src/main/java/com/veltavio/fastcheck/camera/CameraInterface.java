/*
 * Process-wide camera holder handed out by getInstance. Calls are expected in order: doOpenCamera,
 * doStartPreview with a surface, then doTakePicture, restartPreview or autoFocus, and finally
 * doStopCamera. All of these share mCamera and isPreviewing, and each does nothing when the camera
 * is closed or the preview is in the wrong state. The photo arrives later through the JPEG
 * callback, which stops the preview and passes the bytes to the callback given at open.
 */
package com.veltavio.fastcheck.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * 相机操作：打开、预览、拍照、关闭（单例）
 */
public class CameraInterface {

    private static final String TAG = "CameraInterface";
    private static CameraInterface mCameraInterface;

    private Camera mCamera;
    private boolean isPreviewing = false;
    private CamOpenOverCallback mCallback;

    public interface CamOpenOverCallback {
        /** 相机已打开 */
        void cameraHasOpened();

        /** 拍照完成，data 为 JPEG 数据 */
        void takePicture(byte[] data);
    }

    private CameraInterface() {
    }

    public static synchronized CameraInterface getInstance() {
        if (mCameraInterface == null) {
            mCameraInterface = new CameraInterface();
        }
        return mCameraInterface;
    }

    /**
     * 打开相机，完成后回调 cameraHasOpened
     */
    public void doOpenCamera(CamOpenOverCallback callback, Context context) {
        // Stored before the open attempt, so even a failed open replaces the earlier callback. The
        // JPEG result goes to whichever callback was given last.
        mCallback = callback;
        if (mCamera == null) {
            try {
                mCamera = Camera.open();
            } catch (RuntimeException e) {
                Log.e(TAG, "open camera failed", e);
                // On failure cameraHasOpened is never called; the log entry is the only trace.
                return;
            }
        }
        callback.cameraHasOpened();
    }

    /**
     * 开始预览
     */
    public void doStartPreview(SurfaceHolder holder) {
        if (mCamera == null || isPreviewing) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPictureFormat(android.graphics.ImageFormat.JPEG);
            mCamera.setParameters(parameters);
            // Rotates only the on-screen preview by 90 degrees; the JPEG data from takePicture is
            // not rotated by this call.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Set only after startPreview succeeds, so a failed start leaves the flag false and a
            // later call can try again.
            isPreviewing = true;
        } catch (IOException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    /**
     * 停止预览并释放相机（可重复调用）
     */
    public void doStopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreviewing = false;
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 拍照，结果经 takePicture 回调
     */
    public void doTakePicture() {
        // Needs an active preview. The JPEG callback then stops the preview, so a second shot
        // needs restartPreview first.
        if (mCamera != null && isPreviewing) {
            mCamera.takePicture(null, null, mJpegPictureCallback);
        }
    }

    /**
     * 重拍：重新开始预览
     */
    public void restartPreview() {
        if (mCamera != null && !isPreviewing) {
            mCamera.startPreview();
            isPreviewing = true;
        }
    }

    /**
     * 自动对焦
     */
    public void autoFocus() {
        if (mCamera != null && isPreviewing) {
            try {
                mCamera.autoFocus(null);
            } catch (RuntimeException e) {
                Log.e(TAG, "autoFocus failed", e);
            }
        }
    }

    private final Camera.PictureCallback mJpegPictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            if (mCamera != null) {
                mCamera.stopPreview();
                isPreviewing = false;
            }
            if (mCallback != null) {
                mCallback.takePicture(data);
            }
        }
    };
}
