/*
 * Runs the camera preview and the streaming state of one Activity around a single PreviewThread.
 * The constructor sets up a ResultReceiver for the thread's reports and fills VideoParam from
 * intent extras and shared preferences. startPreview and stopPreview are meant to be called in
 * pairs: when streaming continues in the background, stopPreview parks the thread in
 * MPUSDKManager.mTeampThread and starts BackgroundCameraService, and the next startPreview takes
 * it back and stops the service. Frames go to the channel only once beginFrameLoop gets
 * MPUSDKManager's mMPU.
 */
package com.melraro.va.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.view.SurfaceView;

import com.melraro.android.mymodule.app2.R;
import com.melraro.channel.TSChannel;
import com.melraro.log.Log;
import com.melraro.va.app.camera.CameraThread;
import com.melraro.va.app.camera.PreviewThread;
import com.melraro.va.app.camera.VideoParam;

public class PreviewHelper {
    /**
     * Null before the first startPreview and after each stopPreview; every public method except
     * setParam checks for null or replaces it.
     */
    private PreviewThread mCameraThread;
    private ResultReceiver mCameraRR;
    private final VideoParam mVideoParam;
    private SurfaceView mPreviewView;
    private final Activity mContext;
    public static final String EXTRA_AUTO_STREAMING = "auto-streaming";
    /**
     * When true, handleRequestVideo also starts sending frames; it is set from the intent and
     * again by stopPreview after a non-background stop while streaming.
     */
    private boolean mStreaming;
    private static final String TAG = "SNAPSHOT";
    private int mCameraId;

    public PreviewHelper(Activity context, SurfaceView preview) {
        super();

        this.mContext = context;

        this.mPreviewView = preview;

        // Handler() binds to the constructing thread's Looper, so the constructor must run on a
        // thread with a Looper (normally the UI thread), and results arrive on that thread.
        this.mCameraRR = new ResultReceiver(new Handler()) {
            protected void onReceiveResult(int resultCode , Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == 1)
                {
                    // Code 1 carries the preview size: it is saved for later sessions and then
                    // passed on as {width, height}.
                    PreviewThread.saveCameraPreviewSize(mContext, new int[]{
                            resultData.getInt("extra_width"),
                            resultData.getInt("extra_height")
                    });
                    int nH = resultData.getInt("extra_height");
                    int nW = resultData.getInt("extra_width");

                    fixOutputVideoWindowSize(new int[]{nW,nH});

                }
                else
                if(resultCode == 273)
                {
                    // On code 273 the thread is fully stopped and a dialog asks about camera
                    // permission.
                    mCameraThread.endFrameLoop();
                    mCameraThread.stopCamera();
                    mCameraThread.stopThread();
                    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                    b.setTitle(R.string.app_name).setMessage("抱歉！打开摄像头失败,请检查是否有摄像头权限？").setPositiveButton("再试一次", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // A new PreviewThread is needed because the old one was stopped; since
                            // the new one is not alive, handleRequestVideo starts it before
                            // opening the camera.
                            mCameraThread = new PreviewThread(mContext);
                            handleRequestVideo(mStreaming);
                        }
                    }).setNegativeButton("取消",null).setCancelable(false);
                    b.show();
                }
                else if(resultCode == 276)
                {
                    // Code 276 stops camera and thread and shows the detail message from the
                    // bundle, or a fixed text when there is none.
                    mCameraThread.stopCamera();
                    mCameraThread.stopThread();

                    String msg = null;
                    if(resultData!=null)
                    {
                        msg = resultData.getString("extra_message_detail");
                    }

                    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                    b.setTitle(R.string.app_name).setMessage(msg==null?"初始化编码库失败":msg).setPositiveButton("确定",null)
                            .setCancelable(false).show();
                }
                else
                if(resultCode == 274)
                {

                    mCameraThread.endFrameLoop();
                    mCameraThread.stopCamera();
                    // Code 274 (picture failure) restarts the camera on the same thread with id -1
                    // and keeps the thread running.
                    mCameraThread.startCamera(mPreviewView, -1);

                    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                    b.setTitle(R.string.app_name).setMessage("拍照失败").setPositiveButton("确定",null)
                            .setCancelable(false).show();


                }
            }
        };

        this.mVideoParam = new VideoParam();
        mStreaming = context.getIntent().getBooleanExtra(EXTRA_AUTO_STREAMING, false);
        initVideoParam();
    }

    protected void handleRequestVideo(boolean bAutoStreaming) {
        PreviewThread pt = mCameraThread;
        // Reading with a default and writing back fills frame_rate (10) and bit_rate (500) only
        // when missing; existing values stay.
        mVideoParam.putParam("frame_rate", mVideoParam.getIntParam("frame_rate", 10));
        mVideoParam.putParam("bit_rate", mVideoParam.getIntParam("bit_rate", 500));
        pt.setVideoParam(mVideoParam);

        final int id = mVideoParam.getIntParam("camera_id", 0);
        // A live thread only has its camera stopped before reopening; a fresh thread is started
        // with the receiver first, so startCamera always runs on a running thread.
        if (pt.isAlive()) {
            pt.stopCamera();
        } else {
            pt.startThread(mCameraRR);
        }
        pt.startCamera(mPreviewView, id);

        // Streaming begins only when the manager singleton and its channel both exist; otherwise
        // only the preview runs.
        if (bAutoStreaming) {
            MPUSDKManager mgr = MPUSDKManager.__instance__;
            TSChannel channel = (mgr != null) ? mgr.mMPU : null;
            if (channel != null) {
                pt.beginFrameLoop(channel);
            }
        }
    }

    private void fixOutputVideoWindowSize(int[] videoSize) {
    }



    /**
     * 启动预览，当视频头解码流的时候，会向服务器请求实时流
     */
    public void startPreview()
    {
        Log.i(TAG, "out video' surfaceCreated, CameraThread:"+mCameraThread);

        // Reuses a thread parked by a background stopPreview and clears the manager's slot, so
        // only one owner holds it at a time.
        if (mCameraThread == null) {
						PreviewThread tempThread = null;
						MPUSDKManager mgr = MPUSDKManager.__instance__;

						tempThread = mgr != null?mgr.mTeampThread:null;

						Log.i(TAG,"out video' surfaceCreated, TheApp's temp CameraThread:"+tempThread);

						mCameraThread = tempThread;
						if(mCameraThread == null)
						{//create new
								Log.i(TAG,"out video' surfaceCreated, create new PreviewThread");

								mCameraThread = new PreviewThread(mContext);
						}
						else
						{
								mgr.mTeampThread = null;
								Log.i(TAG,"out video' surfaceCreated, clear TheApp'temp");
						}
        }

        boolean bStreaming = mCameraThread.isStreaming();
        Log.i(TAG,"out video' surfaceCreated, CameraThread streaming:"+bStreaming);

        // A thread that is already streaming keeps its encoder: the receiver and surface are
        // reattached by pause/resume, and the background service is stopped.
        if (bStreaming) {
            //exists.
            mCameraThread.setResultReceiver(mCameraRR);
            mCameraThread.pauseCamera();
            mCameraThread.resumeCamera(mPreviewView);

            Context a = mContext;
            Intent intent = new Intent(a, BackgroundCameraService.class);
            a.stopService(intent);

            Log.i(TAG, "out video' surfaceCreated, background service stoped.");

        } else
        {
            handleRequestVideo(mStreaming);

            Log.i(TAG, "out video' surfaceCreated, new thread requested to start");
        }

    }

    /**
     *
     * @param moveToBackground 如果为true 且正在推流才会使用后台服务
     */
    public void stopPreview(boolean moveToBackground)
    {

        Log.i(TAG, "out video' surfaceDestroyed, CameraThread:" + mCameraThread);

        if (mCameraThread != null) {
            boolean bStreaming = mCameraThread.isStreaming();
            Log.i(TAG, "out video' surfaceDestroyed, CameraThread streaming:" + bStreaming + " isRemoving");
            // Background handoff only when the caller asks for it and frames are flowing;
            // mCameraThread is cleared either way, leaving the parked thread paused but alive.
            if (bStreaming && moveToBackground) {

                MPUSDKManager mgr = MPUSDKManager.__instance__;


                if(mgr!=null)
                {
                    mgr.mTeampThread = mCameraThread;

										// The recorder is detached before pausing so that only the
										// camera is paused.
										mCameraThread.setRecorder(null, null);
                    mCameraThread.pauseCamera();

                    Intent intent = new Intent(mContext, BackgroundCameraService.class);
                    mContext.startService(intent);
                }

                mCameraThread = null;

                Log.i(TAG, "out video' surfaceDestroyed, background service start");


            } else {
                // Full shutdown order: recorder, camera, frame loop, then thread.
                mCameraThread.setRecorder(null, null);
                mCameraThread.stopCamera();
                mCameraThread.endFrameLoop();
                mCameraThread.stopThread();
                mCameraThread = null;

                Log.i(TAG, "out video' surfaceDestroyed, CameraThread quit normally");
                // Remembers that streaming was active so the next startPreview resumes it through
                // handleRequestVideo.
                if(bStreaming)
                {
                    mStreaming = true;
                }
            }
        }
    }

    public void switchCamera()
    {
        if (mCameraThread != null) {
            int camera_id = mVideoParam.getIntParam("camera_id", 0);

            // Toggles between ids 0 and 1; any other stored id, e.g. 2, gives -1.
            int newId = 1 - camera_id;
            //1-0= 1;
            //1-1= 0;

            mVideoParam.putParam("camera_id", newId);

            mCameraThread.switchCamera(newId, mVideoParam);
        }

    }

    public void setParam(String paramName, Object paramVal)
    {
        mVideoParam.putParam(paramName, paramVal);
    }

		@TargetApi(8)
		private void initVideoParam() {
        // The intent extra "camera-id" wins; -1 (absent) falls back to the saved preference,
        // default 0.
        mCameraId = mContext.getIntent().getIntExtra("camera-id", -1);
        if(mCameraId == -1) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

            mCameraId = pref.getInt(mContext.getString(R.string.current_camera_id), 0);
        }
        mVideoParam.putParam("camera_id", mCameraId);

        mVideoParam.putParam("frame_rotate_degree", -1);


        int rotation = mContext.getWindowManager().getDefaultDisplay()
                .getRotation();


        android.util.Log.i(TAG, "device rotation is : " + (rotation * 90));

        mVideoParam.putParam("bit_rate", rotation);

        int[] videoOutSizes = new int[] {
                0,0
        };

        // When a saved preview size exists, it is used, with bitrate = width*height*2, e.g.
        // 1280x720 gives 1,843,200; otherwise 640x480 with the bitrate preference, default
        // 500,000.
        boolean bUseAdaptiveValue = CameraThread.getCurrentCameraPreviewSize(mContext, mCameraId, videoOutSizes);
        int bitrate;
        String framerate;
        if (bUseAdaptiveValue) {
            mVideoParam.putParam("width", videoOutSizes[0]);
            mVideoParam.putParam("height", videoOutSizes[1]);
            bitrate = videoOutSizes[0] * videoOutSizes[1]*2;
            framerate =
                    PreferenceManager.getDefaultSharedPreferences(mContext).getString("0_F_IV_FrameRate","15");
        } else {
            mVideoParam.putParam("width", MPUSdk.DEFAULT_WIDTH);
            mVideoParam.putParam("height", MPUSdk.DEFAULT_HEIGHT);
            // Frame rate is kept as a preference string and parsed below, so a non-numeric value
            // throws NumberFormatException here in the constructor.
            framerate =
                    PreferenceManager.getDefaultSharedPreferences(mContext).getString("0_F_IV_FrameRate",String.valueOf(MPUSdk.DEFUALT_FRAMERATE));
            String bitrateStr =
                    PreferenceManager.getDefaultSharedPreferences(mContext).getString("0_F_IV_BitRate",
                            String.valueOf(MPUSdk.DEFUALT_BITRATE));
            bitrate = Integer.parseInt(bitrateStr);
        }


        // Intent extras EXTRA_BITRATE and EXTRA_FRAMERATE override whatever the preferences gave.
        bitrate = mContext.getIntent().getIntExtra("EXTRA_BITRATE",bitrate);


        mVideoParam.putParam("bit_rate",bitrate);
        mVideoParam.putParam("frame_rate", mContext.getIntent().getIntExtra("EXTRA_FRAMERATE",Integer.parseInt(framerate)));



				mVideoParam.putParam("take_picture_height", MPUSdk.DEFAULT_PICTURE_HEIGHT);
				mVideoParam.putParam("take_picture_width", MPUSdk.DEFAULT_PICTURE_WIDTH);
    }

    /**
     * Does nothing unless both the manager's channel and a camera thread exist, so it must follow
     * startPreview.
     */
    public void startStream()
    {
        MPUSDKManager mgr = MPUSDKManager.__instance__;
        TSChannel channel = (mgr != null)?mgr.mMPU:null;
        if(channel !=null && mCameraThread!=null)
        {

            mCameraThread.beginFrameLoop(channel);
        }
    }
}
