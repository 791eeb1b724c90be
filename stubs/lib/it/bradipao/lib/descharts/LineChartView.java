// Stand-in for desCharts (it.bradipao.lib.descharts, no Maven artifact): a view drawing line series on a grid.
package it.bradipao.lib.descharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class LineChartView extends View {
    private final ArrayList<ChartValueSerie> mSeries = new ArrayList<ChartValueSerie>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // border, horizontal lines, vertical lines
    private boolean mBorderVis = true, mHGridVis = true, mVGridVis = true;
    private int mBorderColor, mHGridColor, mVGridColor;
    private float mBorderWidth = 1f, mHGridWidth = 1f, mVGridWidth = 1f;
    private int mTextColor;
    private float mTextSize = 12f;

    public LineChartView(Context context) {
        super(context);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridVis(boolean border, boolean hGrid, boolean vGrid) {
        mBorderVis = border;
        mHGridVis = hGrid;
        mVGridVis = vGrid;
        invalidate();
    }

    public void setGridColor(int border, int hGrid, int vGrid) {
        mBorderColor = border;
        mHGridColor = hGrid;
        mVGridColor = vGrid;
        invalidate();
    }

    public void setGridWidthDip(float border, float hGrid, float vGrid) {
        float d = getResources().getDisplayMetrics().density;
        mBorderWidth = border * d;
        mHGridWidth = hGrid * d;
        mVGridWidth = vGrid * d;
        invalidate();
    }

    public void setTextStyle(int color, float size) {
        mTextColor = color;
        mTextSize = size;
        invalidate();
    }

    public void clearSeries() {
        mSeries.clear();
        invalidate();
    }

    public void addSerie(ChartValueSerie serie) {
        mSeries.add(serie);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = mTextSize * 2;
        float left = pad, top = pad / 2, right = getWidth() - pad / 2, bottom = getHeight() - pad;
        if (right <= left || bottom <= top) return;
        int maxPoints = 0;
        float ymin = Float.NaN, ymax = Float.NaN;
        for (ChartValueSerie s : mSeries) {
            maxPoints = Math.max(maxPoints, s.mPointList.size());
            if (!Float.isNaN(s.mYmin) && (Float.isNaN(ymin) || s.mYmin < ymin)) ymin = s.mYmin;
            if (!Float.isNaN(s.mYmax) && (Float.isNaN(ymax) || s.mYmax > ymax)) ymax = s.mYmax;
        }
        if (Float.isNaN(ymin)) { ymin = 0; ymax = 1; }
        if (ymax <= ymin) ymax = ymin + 1;
        mPaint.setStyle(Paint.Style.STROKE);
        if (mHGridVis && mHGridWidth > 0) {
            mPaint.setColor(mHGridColor);
            mPaint.setStrokeWidth(mHGridWidth);
            for (int i = 1; i < 5; i++) {
                float y = bottom - (bottom - top) * i / 5;
                canvas.drawLine(left, y, right, y, mPaint);
            }
        }
        float stepX = maxPoints > 1 ? (right - left) / (maxPoints - 1) : 0;
        if (mVGridVis && mVGridWidth > 0) {
            mPaint.setColor(mVGridColor);
            mPaint.setStrokeWidth(mVGridWidth);
            for (int i = 1; i < maxPoints - 1; i++) {
                canvas.drawLine(left + stepX * i, top, left + stepX * i, bottom, mPaint);
            }
        }
        if (mBorderVis) {
            mPaint.setColor(mBorderColor);
            mPaint.setStrokeWidth(mBorderWidth);
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        mPaint.setTextSize(mTextSize);
        for (ChartValueSerie s : mSeries) {
            float px = 0, py = 0;
            for (int i = 0; i < s.mPointList.size(); i++) {
                ChartValue v = s.mPointList.get(i);
                float x = left + stepX * i;
                float y = bottom - (v.y - ymin) / (ymax - ymin) * (bottom - top);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(s.mColor);
                mPaint.setStrokeWidth(s.mWidth);
                if (i > 0) canvas.drawLine(px, py, x, y, mPaint);
                if (s.mShowPoints) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(s.mPointColor);
                    canvas.drawCircle(x, y, s.mWidth, mPaint);
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(mTextColor);
                mPaint.setStrokeWidth(0);
                canvas.drawText(v.sX, x - mTextSize, bottom + mTextSize, mPaint);
                px = x;
                py = y;
            }
        }
    }
}
