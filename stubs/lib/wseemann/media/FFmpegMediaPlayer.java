// Stand-in for FFmpegMediaPlayer (wseemann, native FFmpeg player): hands playback on to android.media.MediaPlayer.
package wseemann.media;

import android.media.MediaPlayer;
import android.view.Surface;

import java.io.IOException;

public class FFmpegMediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    private final MediaPlayer mPlayer = new MediaPlayer();
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;

    public FFmpegMediaPlayer() {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(FFmpegMediaPlayer.this);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return mOnErrorListener != null && mOnErrorListener.onError(FFmpegMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setDataSource(String path) throws IOException {
        // Formats and streams are limited to what android.media.MediaPlayer can play, not what
        // FFmpeg decodes.
        mPlayer.setDataSource(path);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    /** Stopping a player that never started is reported to the error listener, not thrown. */
    public void stop() {
        try {
            mPlayer.stop();
        } catch (IllegalStateException e) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    public void reset() {
        mPlayer.reset();
    }

    public void release() {
        mPlayer.release();
    }
}
