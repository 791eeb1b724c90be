/*
 * Exercises the camera screen's two-step capture. The shutter button hides itself and shows the
 * operator bar; cancel hides the bar and sets no result. Confirm finishes the activity with
 * RESULT_OK and an intent whose filePath names a file that exists on disk.
 */
package com.veltavio.fastcheck.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.View;

import com.veltavio.fastcheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The camera screen: shoot, retake or use the photo, which comes back as the "filePath" result. */
@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Test
    public void shootRetakeAndUseThePhoto() {
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity a = c.get();
        CameraSurfaceView surface = (CameraSurfaceView) a.findViewById(R.id.surfaceView);
        // Robolectric never creates a real surface, so the test calls surfaceCreated on each
        // registered callback by hand before pressing the shutter.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        View operator = a.findViewById(R.id.operator);

        a.findViewById(R.id.fab).performClick();
        assertEquals(View.VISIBLE, operator.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab).getVisibility());
        a.findViewById(R.id.cancel).performClick();
        assertEquals(View.GONE, operator.getVisibility());
        // Retaking leaves the screen open with no result intent set.
        assertNull(shadowOf(a).getResultIntent());

        a.findViewById(R.id.fab).performClick();
        a.findViewById(R.id.sure).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The path in the result must point to a real file, not just be present.
        assertTrue(new File(shadowOf(a).getResultIntent().getStringExtra("filePath")).isFile());
        assertTrue(a.isFinishing());
        // Runs the remaining lifecycle steps so that the activity is destroyed within the test.
        c.pause().stop().destroy();
    }
}
