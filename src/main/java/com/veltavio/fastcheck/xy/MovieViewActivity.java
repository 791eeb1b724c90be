/*
 * Shows one recorded video for a work order and lets the user save it as a DestroyLog, upload it,
 * open the work order, or delete the file. onCreate reads the path, WorkOrder and DestroyLog
 * extras, init looks up the views, and setValue picks the source. A local path plays directly,
 * while an http URL plays from a cached copy under ysb/video on external storage or is first
 * fetched there by DownloadManager. The fields file, wo and destroyLog are shared by setValue,
 * onClick and buildDestroyLog, and mSaveHandler receives the upload reply.
 */
package com.veltavio.fastcheck.xy;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.TDevice;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;

import java.io.File;

import wseemann.media.FFmpegMediaPlayer;

public class MovieViewActivity extends BaseActivity implements View.OnClickListener{

    private TextView sampleName;
    private Button play;
    private Button delete;
    private Button save;
    private Button upload;

    private String file;   //录像文件路径
    private WorkOrder wo;   //工单实体
    private DestroyLog destroyLog;
    private VideoView videoView;

    private String localDirPath,fileName;
    private BroadcastReceiver downReceiver;

    private FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener = new FFmpegMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(FFmpegMediaPlayer mp) {
            mp.start();
        }
    };

    private FFmpegMediaPlayer.OnErrorListener mOnErrorListener = new FFmpegMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
            Log.i(getPackageName(), "Error: " + what);
            return true;
        }
    };

    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            videoView.pause();
        }
    };

    @Override
    protected int getTitleId() {
        return R.string.tab_xy_movie;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_xy_success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        file = bundle.getString("text");
        Log.i("com.veltavio","-------视频路径-->" + file);
        wo = (WorkOrder) bundle.getSerializable("workOrder");
        destroyLog = (DestroyLog)bundle.getSerializable("destroyLog");
        // init must run first because setValue hides and wires the buttons it looks up.
        init();
        this.setValue();
    }

    private void init(){
        sampleName = (TextView)findViewById(R.id.sampleName);
        play = (Button) findViewById(R.id.play);
        delete = (Button) findViewById(R.id.delete);
        save = (Button) findViewById(R.id.save);
        upload = (Button) findViewById(R.id.upload);

        videoView = (VideoView) findViewById(R.id.videoView1);
        MediaController mc = new MediaController(this);
        videoView.setMediaController(mc);

        sampleName.setVisibility(View.GONE);
    }

    private void setValue(){
        // A passed DestroyLog overrides the workOrder and text extras: its own work order and file
        // are used, and save and delete are hidden; upload stays only when haveUpload is not 0.
        if(destroyLog != null){
            wo = destroyLog.getWorkOrder();
            save.setVisibility(View.GONE);
            delete.setVisibility(View.GONE);
            this.file = destroyLog.getFile();

            if(destroyLog.getHaveUpload() == 0){
                upload.setVisibility(View.GONE);
            }
        }
        if(wo != null){
            sampleName.setText(wo.getSampleThree());
            sampleName.setOnClickListener(this);
        }

        play.setOnClickListener(this);
        delete.setOnClickListener(this);
        save.setOnClickListener(this);
        upload.setOnClickListener(this);

        if (file!=null && file.startsWith("http://")) {
            // The part after the last slash becomes the cache name, so a URL ending in /v/a.mp4 is
            // cached as ysb/video/a.mp4.
            fileName = file.substring(file.lastIndexOf("/") + 1);
            try {
                localDirPath = Environment.getExternalStorageDirectory() + "/ysb/video/";
                final String localFilePath = localDirPath + fileName;
                File localFile = new File(localFilePath);
                if (localFile.exists()) {   //本地存储
                    showLocalVideo(localFilePath);
                } else {   //没有就从服务器端下载
                    super.set_isVisible(true);
                    // Without a network the download cannot start, so the screen closes after a
                    // toast.
                    if (!TDevice.hasInternet(this)) {
                        AppContext.showToastShort("没有可用网络，请稍后重试！");
                        this.finish();
                    } else {
                        showWaitDialog(R.string.video_wait);

                        // The receiver plays the cached path when a download-complete broadcast
                        // arrives; it is registered before enqueue so the completion cannot come
                        // first, and onDestroy unregisters it.
                        downReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                                    showLocalVideo(localFilePath);
                                }
                            }
                        };

                        registerReceiver(downReceiver, new IntentFilter(
                                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                        Utils.createDirInSDCard(localDirPath);

                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(file));
                        // The target is localFilePath, so a later open finds the cached copy.
                        request.setDestinationUri(Uri.fromFile(new File(localFilePath)));
                        dm.enqueue(request);
                    }
                }
            }catch (Exception e){
                // Any exception while setting up the cache or download falls back to letting the
                // VideoView stream the URL itself.
                videoView.setVideoURI(Uri.parse(file));
            }
        }else if(file!=null){
            Log.i(getPackageName(), "-------->" + file);
            // This branch sets no prepared listener, so playback begins when the play button calls
            // start.
            videoView.setVideoPath(file);
        } else {
            AppContext.showToastShort("没有可用视频");
            this.finish();
        }
    }

    /**
     * Used for an existing cached file and from the download receiver alike; it dismisses the wait
     * dialog and starts playback once the VideoView reports prepared.
     */
    private void showLocalVideo(String path){
        hideWaitDialog();
        videoView.setVideoPath(path);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hideWaitDialog();
                // Returning false lets the VideoView go on to its own error handling after the
                // dialog is hidden.
                return false;
            }
        });
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.play:
                videoView.start();
                break;
            case R.id.save:
                // buildDestroyLog fills destroyLog from wo before it is stored locally; the
                // broadcast is sent so other screens can react before this one closes.
                this.buildDestroyLog();
                SyncData.saveDestroyLog(destroyLog);
                AppContext.showToastShort("保存成功！");
                Intent intent = new Intent("com.surridge.fastcheck.freshxy");
                this.sendBroadcast(intent);
                finish();
                break;
            case R.id.upload:
                this.buildDestroyLog();
                showWaitDialog("正在上传");
                // A work order with an empty code is uploaded together with the WorkOrder itself,
                // otherwise only the DestroyLog is sent; either reply arrives in mSaveHandler.
                if(TextUtils.isEmpty(wo.getCode())){
                    NetUtil.saveInputDestroyLog(destroyLog, wo, mSaveHandler);
                } else {
                    NetUtil.saveDestroyLog(destroyLog, mSaveHandler);
                }
                break;
            case R.id.sampleName:
                Bundle bundle=new Bundle();
                bundle.putSerializable("wo",wo);
                UiUtil.showSimpleBack(this, SimpleBackPage.JC_VIEW,bundle,0);
                break;
            case R.id.delete:
                try {
                    // Only the file at this.file is removed; no DestroyLog is written or deleted.
                    new File(this.file).delete();
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }
    }

    private void buildDestroyLog(){
        // An existing record, whether passed in or built by an earlier tap, is reused unchanged,
        // so repeated taps do not build a second log.
        if(destroyLog == null){
            destroyLog = new DestroyLog();
            // The WorkOrder from the extras is changed in place: flag becomes 1 here and id 0
            // below, before it is attached to the log.
            wo.setFlag(1);
            // The record's code falls back to the work order's cyhCode only when code is null; an
            // empty but non-null code is kept as is.
            if(wo.getCode() == null) destroyLog.setCode(wo.getCyhCode());
            else destroyLog.setCode(wo.getCode());
            destroyLog.setOperator(AppContext.getLoginUser().getUserName());
            destroyLog.setFile(file);
            destroyLog.setHaveUpload(1);
            wo.setId(0);
            destroyLog.setWorkOrder(wo);
        }
    }

    protected BaseAsyncHttpResponseHandler mSaveHandler = new BaseAsyncHttpResponseHandler() {

        @Override
        public void onSuccess(String json) {
            hideWaitDialog();
            Log.i("com.veltavio","-----上传结果--->" + json);
            if(json != null && !"".equals(json)) {
                // Only a Result with code 1 counts as success: the local log is deleted, the same
                // broadcast as save goes out and the screen closes. Any other code just leaves the
                // dialog dismissed with no message.
                Result bean = JSONObject.parseObject(json, Result.class);
                if(bean.getCode() == 1){
                    SyncData.deleteDestroyLog(destroyLog);
                    AppContext.showToastShort("上传成功！");
                    Intent intent = new Intent("com.surridge.fastcheck.freshxy");
                    sendBroadcast(intent);
                    finish();
                }
            } else {
                AppContext.showToast("上传失败");
            }
        }

        @Override
        public void onFailure(String error) {
            Log.i("com.veltavio","-----上传结果--->" + error);
            AppContext.showToast("网络异常,上传失败");
            hideWaitDialog();
        }
    };

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        videoView.stopPlayback();
        // downReceiver is set only when a download was started, and unregistering a receiver that
        // was never registered throws, hence the null check.
        if(downReceiver != null) unregisterReceiver(downReceiver);
        super.onDestroy();
    }
}
