/*
 * Implemented by HuiKang3100EndPointAbsorbance, where fit has to come before result_check and
 * device_adjust_zero must succeed before readings can be turned into absorbance.
 */
package com.veltavio.fastcheck.jc.curvefit;

import com.veltavio.fastcheck.db.TestResult;

import java.util.List;

/**
 * An end-point photometric instrument: zero on blank wells, read the samples, and turn each
 * channel's absorbance into a concentration through the fitted standard curve.
 */
public interface AbsorbanceEndPointModel {

    void fit(int calcType, double[] abs, double[] cons);

    int device_adjust_zero();

    List<TestResult> result_check();

    int[] mread_device(int[] ads);

    void check_end();
}
