/*
 * One-method callback that delivers a single captured preview frame.
 */
package com.melraro.va.app.camera;

import android.graphics.Bitmap;

/**
 * Receives the next preview frame as a picture (one shot).
 */
public interface TakeShotCallback {
    void onOneShot(Bitmap picture);
}
