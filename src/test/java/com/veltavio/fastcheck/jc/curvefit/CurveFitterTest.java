/*
 * Checks CurveFitter's fit types by building a fitter from absorbance and concentration arrays,
 * choosing a type with doFit, and evaluating f. Each regression is fed exact points of the curve
 * it models, so f(5) must reproduce that curve.
 */
package com.veltavio.fastcheck.jc.curvefit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CurveFitterTest {
    private static final double[] ABS = {0.1, 0.3, 0.2, 0.5};
    private static final double[] CONS = {1, 5, 2, 6};

    @Test
    public void polylineInterpolatesBetweenSortedStandardsAndExtendsItsEnds() {
        CurveFitter fitter = new CurveFitter(ABS, CONS);
        fitter.doFit(CurveFitter.POLYLINE);
        // Sorted by absorbance, the standards are (0.1,1), (0.2,2), (0.3,5) and (0.5,6). So 0.25,
        // midway between 2 and 5, gives 3.5, and 0.4, midway between 5 and 6, gives 5.5.
        assertEquals(3.5, fitter.f(0.25), 1e-9);
        assertEquals(5.5, fitter.f(0.4), 1e-9);
        // Past the ends the outer segments carry on. Slope (6-5)/0.2 = 5 gives 6 + 0.2*5 = 7, and
        // slope (2-1)/0.1 = 10 gives 1 - 0.1*10 = 0 at zero.
        assertEquals(7.0, fitter.f(0.7), 1e-9);
        assertEquals(0.0, fitter.f(0.0), 1e-9);
    }

    @Test
    public void regressionsRecoverTheCurveTheyModel() {
        double[] x = {1, 2, 4, 8};
        double[] line = new double[4], power = new double[4], exp = new double[4], log = new double[4];
        for (int i = 0; i < 4; i++) {
            line[i] = 0.5 + 2 * x[i];
            power[i] = 3 * Math.pow(x[i], 1.5);
            exp[i] = 2 * Math.exp(0.3 * x[i]);
            log[i] = 1 + 2 * Math.log(x[i]);
        }
        assertFit(CurveFitter.STRAIGHT_LINE, x, line, 0.5 + 2 * 5);
        assertFit(CurveFitter.POWER, x, power, 3 * Math.pow(5, 1.5));
        assertFit(CurveFitter.LOG_LOG, x, power, 3 * Math.pow(5, 1.5));
        assertFit(CurveFitter.EXPONENTIAL, x, exp, 2 * Math.exp(1.5));
        assertFit(CurveFitter.LOG, x, log, 1 + 2 * Math.log(5));
        // single point: through the origin and the standard
        assertFit(CurveFitter.SINGLE_POINT, new double[]{0, 0.4}, new double[]{0, 2}, 5 * 5);
    }

    @Test
    public void logarithmicFitsLeaveOutTheBlankStandard() {
        CurveFitter fitter = new CurveFitter(new double[]{0, 1, 10}, new double[]{0, 2, 20});
        fitter.doFit(CurveFitter.LOG_LOG);
        // With the zero standard dropped, (1,2) and (10,20) fit y = 2x, so 5 gives 10, while f(0)
        // must come out exactly 0.
        assertEquals(10, fitter.f(5), 1e-9);
        assertEquals(0, fitter.f(0), 0);
    }

    private static void assertFit(int type, double[] x, double[] y, double expectedAt5) {
        CurveFitter fitter = new CurveFitter(x, y);
        fitter.doFit(type);
        // The tolerance scales with the expected value, one part in a million either way.
        assertEquals("fit " + type, expectedAt5, fitter.f(5), 1e-6 * Math.abs(expectedAt5));
    }
}
