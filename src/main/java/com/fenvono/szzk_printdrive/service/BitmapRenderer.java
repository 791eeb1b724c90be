/*
 * Mutable holder for one Bitmap: getBitmap returns the last value set, or null before any set.
 */
package com.fenvono.szzk_printdrive.service;

import android.graphics.Bitmap;

/**
 * Holds the bitmap being prepared for a label.
 */
public class BitmapRenderer {

    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
