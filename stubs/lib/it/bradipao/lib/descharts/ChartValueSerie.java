// Stand-in for desCharts (it.bradipao.lib.descharts, no Maven artifact): a series of points with its style.
package it.bradipao.lib.descharts;

import java.util.ArrayList;

public class ChartValueSerie {
    public ArrayList<ChartValue> mPointList = new ArrayList<ChartValue>();
    public int mColor;
    public int mPointColor;
    public float mWidth;
    public boolean mShowPoints;
    public float mYmin = Float.NaN;
    public float mYmax = Float.NaN;

    public ChartValueSerie(int color, float width) {
        mColor = color;
        mPointColor = color;
        mWidth = width;
    }

    public void addPoint(ChartValue point) {
        mPointList.add(point);
        if (Float.isNaN(mYmin) || point.y < mYmin) mYmin = point.y;
        if (Float.isNaN(mYmax) || point.y > mYmax) mYmax = point.y;
    }

    // line colour, colour of the point marks, line width, whether the points are marked
    public void setStyle(int color, int pointColor, float width, boolean showPoints) {
        mColor = color;
        mPointColor = pointColor;
        mWidth = width;
        mShowPoints = showPoints;
    }
}
