/*
 * Holds one named parameter of one filter as seven doubles in fixed slots val1 to val7, each with
 * a plain getter and setter and no checks. Which slot belongs to which channel is left to the code
 * that fills and reads the row.
 */
package com.veltavio.fastcheck.technicalsupport;

/**
 * One row of t_ratio: seven values of one correction parameter (S breakpoints, K factors or B
 * zeros) of one filter; RatioManager keeps the set of all channels and the set of each channel.
 */
public class Ratio {
    /**
     * Primitive long, so a row that has not been stored reads as 0.
     */
    long id;
    String filter;    //滤光片 1#..8#
    String name;    //参数名 S0..S7 / K0..K7 / B0..B7
    /**
     * Exactly seven slots; a parameter with more values has no place in one row.
     */
    double val1;
    double val2;
    double val3;
    double val4;
    double val5;
    double val6;
    double val7;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getVal1() {
        return val1;
    }

    public void setVal1(double val1) {
        this.val1 = val1;
    }

    public double getVal2() {
        return val2;
    }

    public void setVal2(double val2) {
        this.val2 = val2;
    }

    public double getVal3() {
        return val3;
    }

    public void setVal3(double val3) {
        this.val3 = val3;
    }

    public double getVal4() {
        return val4;
    }

    public void setVal4(double val4) {
        this.val4 = val4;
    }

    public double getVal5() {
        return val5;
    }

    public void setVal5(double val5) {
        this.val5 = val5;
    }

    public double getVal6() {
        return val6;
    }

    public void setVal6(double val6) {
        this.val6 = val6;
    }

    public double getVal7() {
        return val7;
    }

    public void setVal7(double val7) {
        this.val7 = val7;
    }
}
