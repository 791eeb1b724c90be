/*
 * Draws a horizontal time ruler that spans either 24 hours, with a tick per hour, or one hour,
 * with a tick per minute and a label every five. Half a screen width of padding on each side lets
 * any point of the axis sit in the screen center when the view is scrolled. onMeasure picks the
 * pixel scale and onLayout builds the axis endpoints in mPoints, which onDraw reads, so drawing
 * needs a layout pass first. markInterval converts a span in seconds, measured from mOffsetSecond,
 * into pixel offsets with the scale from the last measure, and onDraw paints those spans as
 * colored bars above the axis.
 */
package com.melraro.va.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class TimeLineView extends View {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Pixels per hour in day mode, or pixels per minute in one-hour mode; set in onMeasure.
	 */
	private int mLengthPerUnit;
	private float mTextHeight;
	private boolean mShowOneHour = false;

	/**
	 * Holds x0, y0, x1, y1 for drawLines, built in onLayout.
	 */
	private float mPoints[];// 起始坐标，结束坐标

	/**
	 * Markers already added keep the pixel positions computed with the previous scale.
	 */
	public void setShowOneHour(boolean oneHour) {
		mShowOneHour = oneHour;

		requestLayout();
		invalidate();
	}

	private float mSecondsPerPixel = 0;

	public TimeLineView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeLineView(Context context) {
		this(context, null);
	}

	public TimeLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mPaint.setColor(Color.GRAY);
		// 10 dp rounded to whole pixels.
		mPaint.setTextSize((int) (10 * this.getResources().getDisplayMetrics().density + 0.5f));

		// Full text height, used to place the labels below the axis.
		mTextHeight = mPaint.getFontMetrics().descent - mPaint.getFontMetrics().ascent;
		mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMarkerPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int width;

		if (mShowOneHour) {
			mLengthPerUnit = (int) (24 * this.getResources().getDisplayMetrics().density + 0.5f);
			// Example at density 2: 48 px per minute gives 2880 px for the hour plus one screen
			// width of padding, and 60 / 48 = 1.25 seconds per pixel.
			width = (mLengthPerUnit * 60) + this.getResources().getDisplayMetrics().widthPixels;
			mSecondsPerPixel = 60.0f / (float) mLengthPerUnit;
		} else {
			mLengthPerUnit = (int) (60 * this.getResources().getDisplayMetrics().density + 0.5f);
			width = (mLengthPerUnit * 24) + this.getResources().getDisplayMetrics().widthPixels;
			// Example at density 2: 120 px per hour gives 2880 px for the day plus one screen
			// width of padding, and 3600 / 120 = 30 seconds per pixel.
			mSecondsPerPixel = 60.0f * 60.0f / (float) mLengthPerUnit;
		}

		// Only the width is overridden; the height comes from the superclass measure.
		this.setMeasuredDimension(width, getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int leftOffset = getLeftOffset();

		// The axis runs at mid height from the left padding to the same distance short of the
		// right edge; the height is halved with integer division.
		mPoints = new float[] { leftOffset, (bottom - top) / 2, (right - left) - leftOffset, (bottom - top) / 2 };
	}

	/**
	 * Second value at the axis start; markers are clipped to the window from this value to
	 * getEndSecond.
	 */
	private int mOffsetSecond = 0;

	public void setOffsetSecond(int offsetSecond) {
		mOffsetSecond = offsetSecond;
	}

	public int getOffsetSecond() {
		return mOffsetSecond;
	}

	public long getEndSecond() {
		return mOffsetSecond + (mShowOneHour ? 60 * 60 : 24 * 60 * 60);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawLines(mPoints, mPaint);

		float startPoint = mPoints[0];
		float textStartY = mPoints[1] + mTextHeight;

		final int textOffset = (int) (2 * this.getResources().getDisplayMetrics().density + 0.5f);
		// The label baseline sits one text height plus 1.5 tick lengths below the axis, rounded to
		// a whole pixel.
		textStartY = (int) (textStartY + textOffset * 1.5 + 0.5);

		// This sample label only sizes charWidth; every label drawn later has the same five
		// characters.
		String timeString = String.format("%02d:%02d", 1, 0);
		float charWidth[] = new float[timeString.length()];

		if (!mShowOneHour) {

			// 25 ticks cover hours 0 through 24, so the first and last ticks sit on the ends of
			// the axis.
			for (int i = 0; i < 25; i++) {
				float drawX = startPoint + i * mLengthPerUnit;
				canvas.drawLine(drawX, mPoints[1], drawX, mPoints[1] + textOffset, mPaint);
				timeString = String.format("%02d:%02d", i, 0);
				mPaint.getTextWidths(timeString, charWidth);
				float textWidth = 0;
				// The summed character widths let the label be centered on its tick.
				for (float f : charWidth) {
					textWidth += f;
				}

				canvas.drawText(timeString, drawX - textWidth / 2, textStartY, mPaint);
			}
		} else {
			// 61 ticks cover minutes 0 through 60; only multiples of 5 get a label.
			for (int i = 0; i < 61; i++) {
				float drawX = startPoint + i * mLengthPerUnit;

				canvas.drawLine(drawX, mPoints[1], drawX, mPoints[1] + textOffset, mPaint);
				if (i % 5 == 0) {
					timeString = String.format("%02d:%02d", i, 0);
					mPaint.getTextWidths(timeString, charWidth);
					float textWidth = 0;
					for (float f : charWidth) {
						textWidth += f;
					}

					canvas.drawText(timeString, drawX - textWidth / 2, textStartY, mPaint);
				}
			}
		}

		if (null != mMarkers) {
			// Bars are 20 dp tall and end 1 px above the axis.
			int markerOffset = (int) (20 * this.getResources().getDisplayMetrics().density + 0.5f);
			for (TimeLineMarker tlm : mMarkers) {
				mMarkerPaint.setColor(tlm.mColor);
				// Marker positions are relative to the axis start, so the left padding is added.
				float b = getLeftOffset() + tlm.mBegin;
				float e = getLeftOffset() + tlm.mEnd;

				canvas.drawRect(b, mPoints[1] - markerOffset, e, mPoints[1] - 1, mMarkerPaint);
			}
		}
	}

	public float getSecondsPerPixel() {
		return mSecondsPerPixel;
	}

	public float getLengthPerSecond() {
		// Pixels per second, the reciprocal of getSecondsPerPixel; for example 48 px per minute
		// gives 0.8.
		return mShowOneHour ? mLengthPerUnit * 1.0f / 60 : mLengthPerUnit * 1.0f / 3600;
	}

	// 偏移
	public int getLeftOffset() {
		// Half the screen width, rounded; for example 1080 gives 540.
		return (int) (this.getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
	}

	public int getRightOffset() {
		return (int) (this.getResources().getDisplayMetrics().widthPixels * 0.5 + 0.5);
	}

	/**
	 * Pixel offsets from the axis start, plus the fill color.
	 */
	class TimeLineMarker {
		int mBegin;
		int mEnd;
		int mColor;
	}

	private ArrayList<TimeLineMarker> mMarkers;
	private Paint mMarkerPaint;

	/**
	 * Example in day mode with offset 0 and 30 seconds per pixel: begin 3600 and length 1800 give
	 * an end of 5400, and a bar from 120 px to 180 px. Spans wholly outside the window add
	 * nothing. Results depend on onMeasure having set the scale.
	 */
	public void markInterval(int begin, int length, int color, boolean invalidate) {
		if (null == mMarkers) {
			// The list is created lazily, and clearMarker sets it back to null.
			mMarkers = new ArrayList<>();
		}

		try {
			int fullTime = getOffsetSecond() + (mShowOneHour ? 60 * 60 : 60 * 60 * 24);

			if (begin >= fullTime) {
				return;
			}
			// length now holds the interval end
			length += begin;
			if (length <= getOffsetSecond()) {
				return;
			}

			if (begin < getOffsetSecond()) {
				begin = getOffsetSecond();
			}

			if (length > fullTime) {
				length = fullTime;
			}

			// Both ends become seconds relative to the axis start before they are scaled to
			// pixels.
			begin -= getOffsetSecond();
			length -= getOffsetSecond();

			TimeLineMarker marker = new TimeLineMarker();

			marker.mBegin = (int) ((begin / getSecondsPerPixel()) + 0.5f);
			marker.mEnd = (int) ((length / getSecondsPerPixel()) + 0.5f);
			marker.mColor = color;

			mMarkers.add(marker);

		} finally {
			// The finally block redraws even when the span was rejected by an early return.
			if (invalidate) {
				this.invalidate();
			}
		}
	}

	public void clearMarker(boolean invalidate) {
		// Nothing is redrawn when no list exists, even if invalidate is true.
		if (null != mMarkers) {
			mMarkers.clear();
			mMarkers = null;
			if (invalidate) {
				this.invalidate();
			}
		}
	}

}
