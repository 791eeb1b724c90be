/*
 * A TextureView that sizes itself to a video's aspect ratio and passes each SurfaceTexture
 * callback on to any number of registered listeners. The constructor reads the scale mode (default
 * 1) and video size from styled attributes. It then installs one internal listener that keeps a
 * Surface wrapper while the texture exists and forwards every callback to a copy of the listener
 * list. setVideoSize stores new dimensions, recomputes the drawing size and posts an update to the
 * attached PhotoViewAttacher. onMeasure picks width and height from the scale mode unless bEx is
 * set, and listeners must be added through registerSurfaceTextureListener because
 * setSurfaceTextureListener throws.
 */
package com.melraro.va;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.melraro.android.mymodule.app2.R;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.gestures.PhotoViewAttacher;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class TSTextureView extends TextureView
        implements TSRenderView {

    private final static boolean DEBUG = !false;

    private final static String TAG = "TSSurfaceView";


    /**
     * When true, onMeasure leaves measuring entirely to TextureView; it is false here, and the
     * subclass constructors set it.
     */
    protected boolean bEx = !true;
    /**
     * Wraps the current SurfaceTexture; it is non-null only between the available and destroyed
     * callbacks, so getSurface returns null outside that window.
     */
    private Surface mSurface;
    /**
     * Receivers of the forwarded callbacks; a listener added twice is called twice and needs two
     * removals.
     */
    private List<SurfaceTextureListener> mListeners
            = new ArrayList<SurfaceTextureListener>();


    protected int mVideoWidth;
    protected int mVideoHeight;
    /**
     * Mode 2 keeps TextureView's own measurement, mode 1 fits to an exact height or best fit, and
     * mode 0 fits to an exact width.
     */
    protected byte mScaleMode;
    protected int mDrawingWidth;
    protected int mDrawingHeight;
    private PhotoViewAttacher mAttacher;

    public TSTextureView(Context context) {
        this(context, null);
    }

    public TSTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TSTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = null;
        try {
            // If reading attributes throws, the scale mode falls back to 1 and the video size
            // stays 0, so onMeasure uses the default size until setVideoSize is called.
            a = context.obtainStyledAttributes(attrs, R.styleable.TSRenderView);
            mScaleMode = (byte) a.getInteger(R.styleable.TSRenderView_scaleMode, 1);
            mVideoWidth = a.getInteger(R.styleable.TSRenderView_video_width, 0);
            mVideoHeight = a.getInteger(R.styleable.TSRenderView_video_height, 0);

        } catch (NoClassDefFoundError e) {
            mScaleMode = 1;
            e.printStackTrace();
        } catch (Exception e) {
            mScaleMode = 1;
            e.printStackTrace();
        } finally {

            if (a != null) {
                a.recycle();
            }
        }


        // Goes through super because this class's own override throws; this internal listener is
        // the only one the TextureView itself holds.
        super.setSurfaceTextureListener(new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Created before listeners are told, so getSurface already works inside their
                // available callbacks.
                mSurface = new Surface(surface);
                // Iterating over a copy lets a listener register or unregister from inside its own
                // callback without a ConcurrentModificationException.
                ArrayList<SurfaceTextureListener> listeners =
                        new ArrayList<SurfaceTextureListener>(mListeners);
                for (SurfaceTextureListener stl : listeners) {
                    stl.onSurfaceTextureAvailable(surface, width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                ArrayList<SurfaceTextureListener> listeners =
                        new ArrayList<SurfaceTextureListener>(mListeners);
                for (SurfaceTextureListener stl : listeners) {
                    stl.onSurfaceTextureSizeChanged(surface, width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Cleared before listeners are notified, so getSurface returns null during their
                // destroyed callbacks.
                mSurface = null;
                ArrayList<SurfaceTextureListener> listeners =
                        new ArrayList<SurfaceTextureListener>(mListeners);
                for (SurfaceTextureListener stl : listeners) {
                    stl.onSurfaceTextureDestroyed(surface);
                }
                // Listener return values are ignored; returning true always lets TextureView
                // release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                ArrayList<SurfaceTextureListener> listeners =
                        new ArrayList<SurfaceTextureListener>(mListeners);
                for (SurfaceTextureListener stl : listeners) {
                    stl.onSurfaceTextureUpdated(surface);
                }
            }

        });

    }

    /**
     * call registerSurfaceTextureListener instead
     *
     * @param listener the SurfaceTextureListener
     */
    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        // Throwing keeps the internal forwarding listener from being replaced, which would stop
        // all registered listeners and the Surface tracking.
        throw new RuntimeException("do not call this method, call registerSurfaceTextureListener instead");
    }

    public synchronized void registerSurfaceTextureListener(SurfaceTextureListener listener) {
        mListeners.add(listener);
    }

    public synchronized void unregisterSurfaceTextureListener(SurfaceTextureListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setVideoSize(int width, int height) {
        // A call with the current size does nothing: no recomputation and no posted update.
        if (mVideoWidth != width || mVideoHeight != height) {
            mVideoWidth = width;
            mVideoHeight = height;

            // 704/720 x 288 is shown with 576 lines
            if ((mVideoWidth == 704 || mVideoWidth == 720) && mVideoHeight == 288) {
                // For example, setVideoSize(720, 288) stores 720 x 576, which gives an aspect of
                // 1.25 rather than 2.5.
                mVideoHeight = 576;
            }

            initDrawingSize();

            if (mAttacher != null) {
                // Runs the attacher update later on the UI thread; the inner null check covers
                // setAttacher(null) being called before the runnable runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAttacher != null) {
                            mAttacher.update();
                        }
                    }
                });
            }
        }
    }

    /**
     * Drawing height is the view height, and width scales it by the video aspect, rounded and
     * never narrower than the view. For a 1080x600 view and 1920x1080 video: 1920*600/1080+0.5
     * gives 1067, which is raised to 1080. A zero video height leaves the previous values.
     */
    protected void initDrawingSize() {
        if (mVideoHeight != 0) {
            mDrawingHeight = getHeight();
            mDrawingWidth = (int) (getVideoWidth() * mDrawingHeight * 1.0f / getVideoHeight() + 0.5);

            if (mDrawingWidth < getWidth()) {
                mDrawingWidth = getWidth();
            }
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed after each layout because getWidth and getHeight only hold real sizes once
        // layout has run.
        initDrawingSize();
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public int getDrawingWidth() {
        return mDrawingWidth;
    }

    public int getDrawingHeight() {
        return mDrawingHeight;
    }

    @Override
    public void setScaleMode(byte scallMode) {
        this.mScaleMode = scallMode;
    }

    @Override
    public byte getScaleMode() {
        return mScaleMode;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Centres the pivot so scaling or rotation happens around the middle of the view; skipped
        // in the layout editor.
        if (!isInEditMode()) ViewCompat.setPivotX(this, w / 2);
        if (!isInEditMode()) ViewCompat.setPivotY(this, h / 2);
    }


    @Override
    public Surface getSurface() {
        return mSurface;
    }




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (bEx) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int height;
            int width;
            int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            // With an unknown video size or mode 2, TextureView's default measuring applies.
            if ((mVideoHeight == 0 || mVideoWidth == 0) || mScaleMode == 2) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (mScaleMode == 1 && heightSpecMode == MeasureSpec.EXACTLY && h != 0) {
                //only use height
                float desiredAspect = (float) (mVideoWidth) / (float) (mVideoHeight);
                // For an exact height of 600 and 1920x1080 video, the width is 600*1.7778+0.5,
                // which gives 1067; this may exceed the width the parent offered.
                height = h;
                width = (int) (height * desiredAspect + 0.5f);
                setMeasuredDimension(width, height);
            } else if (mScaleMode == 0 && widthSpecMode == MeasureSpec.EXACTLY && w != 0) {
                //only use width
                float desiredAspect = (float) (mVideoHeight) / (float) (mVideoWidth);
                // For an exact width of 1080 and 640x480 video, the height is 1080*0.75+0.5, which
                // gives 810.
                width = w;
                height = (int) (width * desiredAspect + 0.5f);
                setMeasuredDimension(width, height);
            } else if (mScaleMode == 1) {
                //best fit
                int aspectWidth = mVideoWidth;
                int aspectHeight = mVideoHeight;
                int widthSize = mVideoWidth;
                int heightSize = mVideoHeight;

                // The larger ratio shows which bound the video overflows more. For 1000x1000 and
                // 1920x1080, 1.92 > 1.08, so the size is 1000 x 562 after integer division
                // truncates. A zero h makes ratioH infinite, which gives 0 x 0.
                float ratioW = (float) widthSize / w;
                float ratioH = (float) heightSize / h;

                if (ratioW > ratioH) {
                    widthSize = w;
                    heightSize = aspectHeight * w / aspectWidth;
                } else {
                    heightSize = h;
                    widthSize = aspectWidth * h / aspectHeight;
                }

                setMeasuredDimension(widthSize, heightSize);
            } else {
                // Reached in mode 0 without an exact width, or with any other mode value.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * Empty implementation, so callers override only the callbacks they need; destroyed returns
     * true.
     */
    public static class SurfaceTextureListenerAdapter implements SurfaceTextureListener {
        /**
         * Invoked when a {@link TextureView}'s SurfaceTexture is ready for use.
         *
         * @param surface The surface returned by
         *                {@link TextureView#getSurfaceTexture()}
         * @param width
         * @param height
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        }

        /**
         * Invoked when the {@link SurfaceTexture}'s buffers size changed.
         *
         * @param surface The surface returned by
         *                {@link TextureView#getSurfaceTexture()}
         * @param width
         * @param height
         */
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        /**
         * Invoked when the specified {@link SurfaceTexture} is about to be destroyed.
         * If returns true, no rendering should happen inside the surface texture after this method
         * is invoked. If returns false, the client needs to call {@link SurfaceTexture#release()}.
         * Most applications should return true.
         *
         * @param surface The surface about to be destroyed
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        /**
         * Invoked when the specified {@link SurfaceTexture} is updated through
         * {@link SurfaceTexture#updateTexImage()}.
         *
         * @param surface The surface just updated
         */
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Its update() is posted after each video size change; passing null stops those updates.
     */
    public void setAttacher(PhotoViewAttacher attacher) {
        this.mAttacher = attacher;
    }
}
