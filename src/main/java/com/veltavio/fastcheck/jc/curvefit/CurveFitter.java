/*
 * Keeps references to the x and y arrays, fits one of seven curve types into params in doFit, and
 * evaluates that fit with f. getFit reports the type actually used, which differs from the one
 * requested when an unknown type falls back to a straight line.
 */
package com.veltavio.fastcheck.jc.curvefit;

import java.util.Arrays;

/**
 * Fits a standard curve through (x, y) points and evaluates it. The fit types are the curve
 * algorithms of the item settings (config/DT AGLORIGHM_*): single-point calibration, multi-point
 * polyline, linear, logarithmic, log-log, exponential and power regression.
 */
public class CurveFitter {
    public static final int SINGLE_POINT = 0;// 单点定标 y = a*x
    public static final int POLYLINE = 1;// 多点定标（折线回归）
    public static final int STRAIGHT_LINE = 2;// 线性回归 y = a + b*x
    public static final int LOG = 3;// 对数回归 y = a + b*ln(x)
    public static final int LOG_LOG = 4;// 双对数回归 log(y) = a + b*log(x)
    public static final int EXPONENTIAL = 5;// 指数回归 y = a*exp(b*x)
    public static final int POWER = 6;// 幂回归 y = a*x^b

    private double[] xData;
    private double[] yData;
    /**
     * Stays -1 until doFit runs; f must not be called before then, because params is still null.
     */
    private int fitType = -1;
    private double[] params;

    public CurveFitter(double[] xData, double[] yData) {
        this.xData = xData;
        this.yData = yData;
    }

    /**
     * Fits the curve; an unknown type is fitted as a straight line.
     */
    public void doFit(int fitType) {
        this.fitType = fitType;
        switch (fitType) {
            case SINGLE_POINT:
                // Least squares through the origin, a = Σxy / Σxx. For example, x {1, 2} and y {2,
                // 4} give 10 / 5 = 2; if every x is zero the result is 0/0, which is NaN.
                double sxy = 0, sxx = 0;
                for (int i = 0; i < xData.length; i++) {
                    sxy += xData[i] * yData[i];
                    sxx += xData[i] * xData[i];
                }
                params = new double[]{sxy / sxx};
                break;
            case POLYLINE:
                // points sorted by x, kept as they are: x0..xn then y0..yn
                Integer[] order = new Integer[xData.length];
                for (int i = 0; i < order.length; i++) order[i] = i;
                // Sorting an index array instead of the data leaves the caller's xData and yData
                // unchanged.
                Arrays.sort(order, (a, b) -> Double.compare(xData[a], xData[b]));
                params = new double[order.length * 2];
                for (int i = 0; i < order.length; i++) {
                    params[i] = xData[order[i]];
                    params[order.length + i] = yData[order[i]];
                }
                break;
            case LOG:
                params = regression(xData, yData, true, false);
                break;
            case LOG_LOG:
            case POWER:
                // Both types fit ln y = a + b ln x, and f turns that back into y = e^a · x^b, so
                // the two behave identically.
                params = regression(xData, yData, true, true);
                break;
            case EXPONENTIAL:
                // Fits ln y = a + b x, which f evaluates as e^a · e^(bx).
                params = regression(xData, yData, false, true);
                break;
            default:
                this.fitType = STRAIGHT_LINE;
                params = regression(xData, yData, false, false);
                break;
        }
    }

    public int getFit() {
        return fitType;
    }

    public double[] getParams() {
        return params;
    }

    /**
     * The fitted y at x. Logarithmic curves give 0 for x ≤ 0.
     */
    public double f(double x) {
        switch (fitType) {
            case SINGLE_POINT:
                return params[0] * x;
            case POLYLINE:
                // params holds the n sorted x values followed by the n matching y values.
                int n = params.length / 2;
                // A single point gives a flat curve at that point's y.
                if (n == 1) return params[1];
                // Finds the segment that contains x; values below the first point or above the
                // last extrapolate along the end segments. For points (0,0), (1,10), (3,30) and x
                // = 2, k stops at 1, giving 10 + 20 · 1 / 2 = 20.
                int k = 0;
                while (k < n - 2 && x > params[k + 1]) k++;
                double x0 = params[k], x1 = params[k + 1], y0 = params[n + k], y1 = params[n + k + 1];
                return y0 + (y1 - y0) * (x - x0) / (x1 - x0);
            case LOG:
                return x > 0 ? params[0] + params[1] * Math.log(x) : 0;
            case LOG_LOG:
            case POWER:
                return x > 0 ? Math.exp(params[0]) * Math.pow(x, params[1]) : 0;
            case EXPONENTIAL:
                return Math.exp(params[0]) * Math.exp(params[1] * x);
            default:
                return params[0] + params[1] * x;
        }
    }

    /**
     * Least squares of v = a + b*u, u = ln(x) if logX, v = ln(y) if logY; points a logarithm cannot
     * take are left out.
     */
    private static double[] regression(double[] x, double[] y, boolean logX, boolean logY) {
        double su = 0, sv = 0, suv = 0, suu = 0;
        int n = 0;
        for (int i = 0; i < x.length; i++) {
            // Skipped points do not count toward n; with fewer than two distinct u values left,
            // the denominator below is zero and the result is NaN or infinite.
            if ((logX && x[i] <= 0) || (logY && y[i] <= 0)) continue;
            double u = logX ? Math.log(x[i]) : x[i];
            double v = logY ? Math.log(y[i]) : y[i];
            su += u;
            sv += v;
            suv += u * v;
            suu += u * u;
            n++;
        }
        // For a straight line through (1,3) and (2,5): n = 2, Σu = 3, Σv = 8, Σuv = 13, Σuu = 5,
        // so b = (26 − 24) / (10 − 9) = 2 and a = (8 − 6) / 2 = 1.
        double b = (n * suv - su * sv) / (n * suu - su * su);
        double a = (sv - b * su) / n;
        return new double[]{a, b};
    }
}
