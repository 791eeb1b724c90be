/*
 * Opens the back camera onto this surface, records MPEG-4 video with microphone sound into a new
 * file, and counts seconds on the main thread until stop or the limit. record opens the camera if
 * needed, so calling initCamera beforehand only gives an earlier preview. Reaching the limit stops
 * recording and then calls the listener; a manual stop or a failed start ends quietly without it.
 * After stopping, the file stays reachable through getmVecordFile.
 */
package com.veltavio.fastcheck.ui;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * 录像控件：摄像头预览 + MediaRecorder 录制，按秒计时，到最长时间自动停止并回调。
 */
public class MovieRecorderView extends SurfaceView implements SurfaceHolder.Callback {

    /** 最长录制时间（秒） */
    private static final int RECORD_MAX_TIME = 60;

    private SurfaceHolder mSurfaceHolder;
    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mVecordFile;
    private int mTimeCount;
    private OnRecordFinishListener mOnRecordFinishListener;
    /**
     * Bound to the main looper, so the tick runs on the UI thread and the listener is called
     * there.
     */
    private final Handler mTimerHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // One tick per second after start; the 60th tick stops recording, so a recording runs
            // about 60 seconds.
            mTimeCount++;
            if (mTimeCount >= RECORD_MAX_TIME) {
                stop();
                if (mOnRecordFinishListener != null) {
                    mOnRecordFinishListener.onRecordFinish();
                }
            } else {
                mTimerHandler.postDelayed(this, 1000);
            }
        }
    };

    public MovieRecorderView(Context context) {
        this(context, null);
    }

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
    }

    /**
     * 打开摄像头并开始预览
     */
    public void initCamera() throws IOException {
        // Calling again while a camera is open does nothing.
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open();
        if (mCamera == null) {
            throw new IOException("no camera");
        }
        // Turns the preview by 90 degrees for portrait display; the recording gets its own
        // orientation hint in record.
        mCamera.setDisplayOrientation(90);
        mCamera.setPreviewDisplay(mSurfaceHolder);
        mCamera.startPreview();
    }

    /**
     * 开始录制，到最长时间时停止并回调 listener
     */
    public void record(OnRecordFinishListener onRecordFinishListener) {
        mOnRecordFinishListener = onRecordFinishListener;
        mTimeCount = 0;
        try {
            initCamera();
            mVecordFile = createRecordFile();
            // The camera must be unlocked before MediaRecorder takes it. The setters then follow
            // the order MediaRecorder requires: sources, then output format, then size, bitrate
            // and encoders, then output file, prepare and start.
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoSize(640, 480);
            mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mMediaRecorder.setOrientationHint(90);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mMediaRecorder.setOutputFile(mVecordFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure releases the recorder and camera and returns before the timer starts, so
            // no callback follows.
            stop();
            return;
        }
        // Clearing first keeps a second call from running two timers at once.
        mTimerHandler.removeCallbacks(mTick);
        mTimerHandler.postDelayed(mTick, 1000);
    }

    /**
     * 停止录制，释放录像机和摄像头
     */
    public void stop() {
        mTimerHandler.removeCallbacks(mTick);
        if (mMediaRecorder != null) {
            try {
                // MediaRecorder.stop throws when called right after start with no data; the
                // exception is caught so release still runs.
                mMediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** 已录制秒数 */
    public int getTimeCount() {
        return mTimeCount;
    }

    /** 录像文件 */
    public File getmVecordFile() {
        return mVecordFile;
    }

    private File createRecordFile() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "ysb/video/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // createTempFile puts random digits between the prefix and suffix, so each recording gets
        // a new name in that folder on external storage.
        return File.createTempFile("Video", ".mp4", dir);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If the camera was opened before the surface existed, the preview is attached again once
        // the surface is ready.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * 录制到最长时间时的回调
     */
    public interface OnRecordFinishListener {
        void onRecordFinish();
    }
}
