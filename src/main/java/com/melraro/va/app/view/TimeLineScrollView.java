/*
 * Extends a horizontal scroll view so that it reports the start of a scroll, each position change
 * and the end of the scroll to one optional listener. A start is reported only on the first
 * position change that comes after a touch down. The end is found with an idle timer of 800 ms.
 * The timer is restarted on touch up and on every position change while a scroll is running, so
 * the end is reported 800 ms after the last of these. All three flags and the timer Runnable are
 * used together on the view's thread.
 */
package com.melraro.va.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.melraro.log.Log;

public class TimeLineScrollView extends HorizontalScrollView {

	private final static String TAG = "TimeLineScrollView";

	/**
	 * Callback order for one scroll is onScrollBegin, then any number of onScrollChanged calls,
	 * then onScrollFinish once the view has been idle.
	 */
	public interface TimeLineScrollChangeListener {
		public void onScrollBegin();

		public void onScrollFinish();

		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	/**
	 * True from ACTION_DOWN until ACTION_UP, so scroll changes in that window count as gesture
	 * driven.
	 */
	private boolean mGuestureBegin;

	public TimeLineScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TimeLineScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeLineScrollView(Context context) {
		this(context, null);
	}

	public TimeLineScrollChangeListener getScrollChangeListener() {
		return mScrollChangeListener;
	}

	/**
	 * Clearing the listener also cancels a pending idle callback, so no finish is queued for a
	 * removed listener.
	 */
	public void setOnTimeLineScrollChangeListener(TimeLineScrollChangeListener listener) {
		this.mScrollChangeListener = listener;
		if (listener == null) {
			removeCallbacks(mScrollFinishDetector);
		}
	}

	TimeLineScrollChangeListener mScrollChangeListener;
	/**
	 * Set on the first gesture-driven change and reset only by the idle Runnable, so onScrollBegin
	 * fires once per scroll even while a fling keeps moving the view.
	 */
	private boolean mScrollBegin;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Turns off over-scroll effects each time the view is attached to a window.
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	private boolean mFling;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The superclass handles the actual scrolling first, and its result is returned unchanged.
		boolean ret = super.onTouchEvent(ev);

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:

			mGuestureBegin = true;
			break;
		case MotionEvent.ACTION_UP:
			mGuestureBegin = false;
			removeCallbacks(mScrollFinishDetector);
			// Restarting the timer on lift means onScrollFinish also fires 800 ms after a tap that
			// caused no scroll, provided a listener is set.
			postDelayed(mScrollFinishDetector, 800);
			break;

		default:
			break;
		}

		return ret;
	}

	// Fires once scrolling has been idle for the delay
	private Runnable mScrollFinishDetector = new Runnable() {

		@Override
		public void run() {
			mScrollBegin = false;
			if (null != mScrollChangeListener) {
				mScrollChangeListener.onScrollFinish();
			}
		}
	};

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		if (null != mScrollChangeListener) {
			if (mGuestureBegin && (!mScrollBegin)) {
				// 只有真正由手势引起的滑动才认为是开始
				mScrollBegin = true;
				mScrollChangeListener.onScrollBegin();
			}

			// Position changes reach the listener whether or not a gesture started them, for
			// example changes made by calls to scrollTo.
			mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
		}

		// Each change during a scroll pushes the finish back by another 800 ms.
		if (mScrollBegin && null != mScrollChangeListener) {
			removeCallbacks(mScrollFinishDetector);
			postDelayed(mScrollFinishDetector, 800);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

		// Debug output of the over-scroll position and clamping flags.
		Log.d("TimeLineScrollView", String.format("%d,%d,%s,%s", scrollX, scrollY, String.valueOf(clampedX), String.valueOf(clampedY)));
	}

	@Override
	public void fling(int velocityX) {
		super.fling(velocityX);

		mFling = true;
	}
}
