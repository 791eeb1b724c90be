/*
 * Checks FnMath's absorbance and calibration math with worked numbers. Absorbance is log10 of
 * reference over sample intensity, optionally corrected per segment by the ratios in the installed
 * database, and the regression returns slope and intercept.
 */
package com.veltavio.fastcheck.technicalsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.veltavio.fastcheck.database.DatabaseManagersTest;
import com.veltavio.fastcheck.technicalsupport.func.FnMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FnMathTest {

    @Test
    public void absorbanceIsLog10OfZeroOverSampleWithItsLimits() {
        // Pairs: 10000/1000 gives 1.0, and equal values give log10(1) = 0.0. A zero sample gives
        // 4.0 and a zero reference gives 0.0, as the expected array shows.
        double[] abs = new FnMath().getABS(new int[]{10000, 10000, 0, 5000}, new int[]{1000, 0, 100, 5000},
                null, false, 0, 4);
        assertArrayEquals(new double[]{1.0, 4.0, 0.0, 0.0}, abs, 1e-6);
    }

    @Test
    public void absorbanceCorrectedBySharedSegmentRatios() throws Exception {
        // The correction ratios are read from the installed database, so installDb must run first.
        Context c = RuntimeEnvironment.getApplication();
        DatabaseManagersTest.installDb(c);
        // log10(10000/3162) = 0.5 lies between S[2]=0.4 and S[3]=0.6: segment 3, K=1.02, B=0.01
        double[] abs = new FnMath().getABS(new int[]{10000}, new int[]{3162}, c, true, 0, 4);
        assertEquals((0.5 - 0.01) / 1.02, abs[0], 1e-4);
        // above the last breakpoint: segment 6
        assertEquals((2.0 - 0.03) / 1.1, FnMath.correctABSEach(2.0, new double[]{0.1, 0.2, 0.4, 0.6, 0.8, 1.0, 1.5},
                new double[]{1, 1, 1.02, 1.02, 1.05, 1.05, 1.1}, new double[]{0, 0, 0.01, 0.01, 0.02, 0.02, 0.03}), 1e-9);
    }

    @Test
    public void absorbanceOnABreakpointIsCorrectedByTheSegmentItStarts() throws Exception {
        // This test also reads its correction ratios from the installed database.
        Context c = RuntimeEnvironment.getApplication();
        DatabaseManagersTest.installDb(c);
        // log10(10000/1000) = 1.0 is exactly S[5]=1.0: segment 6, K=1.1, B=0.03
        double[] abs = new FnMath().getABS(new int[]{10000}, new int[]{1000}, c, true, 0, 4);
        assertEquals((1.0 - 0.03) / 1.1, abs[0], 1e-4);
    }

    @Test
    public void linearRegressionGivesSlopeAndIntercept() {
        // The points lie exactly on y = 50x + 1 (0.1 gives 6, 0.2 gives 11, 0.4 gives 21), so the
        // fit must return slope 50 in kb[0] and intercept 1 in kb[1]; the last argument is the
        // point count.
        double[] kb = new FnMath().getXXHGParam(new double[]{0, 0.1, 0.2, 0.4}, new double[]{1, 6, 11, 21}, 4);
        assertEquals(50, kb[0], 1e-9);
        assertEquals(1, kb[1], 1e-9);
    }
}
