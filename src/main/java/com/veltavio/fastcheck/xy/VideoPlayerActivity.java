/*
 * Plays one recorded video with FFmpegMediaPlayer rendering into a SurfaceView. onCreate reads the
 * text, workOrder and destroyLog extras, registers the surface callback, and creates the player
 * with its listeners. It then calls setValue, which picks a path and passes it to setVideoPath.
 * The player and the surface can become ready in either order: setVideoPath attaches mFinalSurface
 * if it already exists, and surfaceCreated attaches it otherwise. The player is released and
 * nulled in onDestroy.
 */
package com.veltavio.fastcheck.xy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;

import java.io.File;
import java.io.IOException;

import wseemann.media.FFmpegMediaPlayer;

public class VideoPlayerActivity extends BaseActivity {

    private TextView sampleName;

    private String file;   //录像文件路径
    private WorkOrder wo;   //工单实体
    private DestroyLog destroyLog;
    private SurfaceView mmSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private Surface mFinalSurface;
    private FFmpegMediaPlayer mMediaPlayer;

    private String localFilePath;

    /**
     * prepareAsync in setVideoPath ends here, so playback starts as soon as the source is ready.
     */
    private FFmpegMediaPlayer.OnPreparedListener mOnPreparedListener = new FFmpegMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(FFmpegMediaPlayer mp) {
            mp.start();
        }
    };

    private FFmpegMediaPlayer.OnErrorListener mOnErrorListener = new FFmpegMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
            // Errors are only logged with their what code; nothing is shown to the user.
            Log.d(VideoPlayerActivity.class.getName(), "Error: " + what);
            return true;
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        super.onCreate(icicle);
        setContentView(R.layout.activity_video_player);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (intent.getExtras() != null
                && intent.getExtras().getCharSequence(Intent.EXTRA_TEXT) != null) {
            uri = Uri.parse(intent.getExtras().getCharSequence(Intent.EXTRA_TEXT).toString());
        }

        Bundle bundle = getIntent().getExtras();
        // These extras are read before setIntent(null) below, after which getIntent no longer
        // returns them.
        file = bundle.getString("text");
        wo = (WorkOrder) bundle.getSerializable("workOrder");
        destroyLog = (DestroyLog)bundle.getSerializable("destroyLog");

        // Don't forget to clear the intent
        setIntent(null);
        // The go button loads a fixed path through the same reset, setDataSource, setSurface and
        // prepareAsync sequence as setVideoPath.
        Button mButtonGo = (Button) findViewById(R.id.go_button);
        mButtonGo.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View arg0)
            {
                try
                {
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource("/storage/emulated/0/ysb/video/Video4676.mp4");
                    if (mFinalSurface != null)
                    {
                        mMediaPlayer.setSurface(mFinalSurface);
                    }
                    mMediaPlayer.prepareAsync();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                    return;
                }
            }
        });

        mmSurfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        mSurfaceHolder = mmSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback()
        {
            public void surfaceChanged(SurfaceHolder holder,
                                       int format, int width, int height)
            {
                Log.v("TAG", "surfaceChanged format=" + format
                        + ", width=" + width + ", height=" + height);
            }

            public void surfaceCreated(SurfaceHolder holder)
            {
                // The surface is stored for later setSurface calls and given to the player.
                mFinalSurface = holder.getSurface();
                // The player may be absent, for example after onDestroy nulls it, in which case
                // the surface is only stored.
                if (mMediaPlayer != null)
                {
                    mMediaPlayer.setSurface(mFinalSurface);
                }
            }
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                Log.v("TAG", "surfaceDestroyed");
            }
        });

        // The player is created after the callback is registered but before setValue, which needs
        // it for setVideoPath.
        mMediaPlayer = new FFmpegMediaPlayer();
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mOnErrorListener);
        mMediaPlayer.stop();
        sampleName = (TextView) findViewById(R.id.sampleName);
        setValue();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            try {
                Log.i(getPackageName(), "--------->release");
                // release frees the player; nulling the field makes a later surfaceCreated skip
                // it.
                mMediaPlayer.release();
                Log.i(getPackageName(), "--------->release2");
                mMediaPlayer = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Chooses the source the same way as MovieViewActivity but never downloads, so an http URL
     * with no local copy is played from the URL. fileName keeps the leading "/", so ".../a.mp4" gives
     * "/a.mp4" and the path ends in "video//a.mp4".
     */
    private void setValue(){
        // A DestroyLog's own work order and file take precedence over the workOrder and text
        // extras.
        if(destroyLog != null){
            wo = destroyLog.getWorkOrder();
            this.file = destroyLog.getFile();
        }
        if(wo != null){
            sampleName.setText(wo.getSampleThree());
        }

        if (file!=null && file.startsWith("http://")) {
            String fileName = file.substring(file.lastIndexOf("/"));
            try {
                localFilePath = Environment.getExternalStorageDirectory() + File.separator + "ysb/video/" + fileName;
                File localFile = new File(localFilePath);
                if (localFile.exists()) {   //本地存储
                    setVideoPath(localFilePath);
                } else {
                    setVideoPath(Uri.parse(file).toString());
                }
            }catch (Exception e){
                setVideoPath(Uri.parse(file).toString());
            }
        }else if(file!=null){
            Log.i(getPackageName(), "-------->" + file);
            setVideoPath(file);
        } else {
            // With no path nothing is loaded into the player; unlike MovieViewActivity, the screen
            // stays open.
            AppContext.showToastShort("没有视频文件");
        }

    }

    private void setVideoPath(String path){
        try
        {
            // reset returns the player to its idle state, so a new data source can be set even
            // after an earlier one was loaded.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            // If there is no surface yet, surfaceCreated attaches it when it appears.
            if (mFinalSurface != null)
            {
                mMediaPlayer.setSurface(mFinalSurface);
            }
            mMediaPlayer.prepareAsync();
        }
        catch (IOException ex)
        {
            // A path that cannot be opened is only logged, and nothing plays.
            ex.printStackTrace();
            return;
        }
    }

}
