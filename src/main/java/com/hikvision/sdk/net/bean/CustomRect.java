/*
 * Float rectangle for a zoom region, fixed at construction and only able to report whether it is
 * empty.
 */
package com.hikvision.sdk.net.bean;

/**
 * 电子放大区域
 */
public class CustomRect {
    private float left;
    private float top;
    private float right;
    private float bottom;

    public CustomRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean isEmpty() {
        // Zero width or height counts as empty, for example left 0.5 and right 0.5.
        return left >= right || top >= bottom;
    }
}
