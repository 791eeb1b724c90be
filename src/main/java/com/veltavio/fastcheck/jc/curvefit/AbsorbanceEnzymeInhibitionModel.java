/*
 * Shares the names device_adjust_zero, result_check and check_end with AbsorbanceEndPointModel,
 * but result_check here returns one boolean per channel instead of TestResult objects.
 */
package com.veltavio.fastcheck.jc.curvefit;

/**
 * An enzyme-inhibition (pesticide residue) instrument: zero, a reading at the start and one at the
 * end of the reaction, then the inhibition ratio and ΔA of each channel against the control one.
 */
public interface AbsorbanceEnzymeInhibitionModel {

    int device_filter_init(int filter_channel);

    int device_adjust_zero();

    int device_check_begin();

    int device_check_end();

    double[] get_inhibition_ratio();

    double[] get_deltaA();

    boolean[] result_check();

    int result_check_m();

    void check_end();

    int toggle_door();
}
