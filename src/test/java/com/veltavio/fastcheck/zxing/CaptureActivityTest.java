/*
 * Robolectric tests of the code scanner. scan starts CaptureActivity and fires its preview
 * surface's callbacks so that it opens its camera. It then builds a white preview frame, draws a
 * code into it when text is given, and feeds the frame through the shadow camera's preview
 * callback. The tests then inspect the broadcasts the application recorded.
 */
package com.veltavio.fastcheck.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.veltavio.fastcheck.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The scanner screen reads a code from a camera frame and hands it on as the qrcode broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

    /** Starts the scanner, opens its camera and feeds it one preview frame showing the label QR of text. */
    private CaptureActivity scan(boolean withPhoto, String text) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class);
        intent.putExtra("withPhoto", withPhoto);
        CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.capture_preview);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric creates no real surface, so surfaceCreated is called on every registered
        // callback by hand; this is what opens the camera read next.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // The camera is reached through a private field, so this helper depends on that field's
        // name.
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(activity);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The buffer is a YUV 4:2:0 frame: width×height luma bytes, then half as many chroma
        // bytes. For example, a 640×480 preview gives 460,800 bytes. Luma is filled with 0xff,
        // white, and chroma with 128, its neutral midpoint.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 0xff);
        java.util.Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        if (text != null) {
            // The code fills a square on the shorter side at the top left of the luma plane. Each
            // pixel's low byte is its blue value, which for a black-and-white bitmap serves as
            // brightness.
            int side = Math.min(size.width, size.height);
            Bitmap qr = QRCodeUtil.create2DCoderBitmap(text, side, side);
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    frame[y * size.width + x] = (byte) (qr.getPixel(x, y) & 0xff);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        return activity;
    }

    private List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void aScannedCodeIsBroadcastWithTheFramePhoto() throws Exception {
        CaptureActivity activity = scan(true, "CYH20261214");
        // The newest recorded broadcast is the one the scanner sent.
        Intent sent = broadcasts().get(broadcasts().size() - 1);
        assertEquals("com.surridge.fastcheck.qrcode", sent.getAction());
        assertEquals("CYH20261214", sent.getStringExtra("text"));
        // Because withPhoto was true, the scanner saved the frame and passed its path as
        // imagePath.
        assertTrue(new File(sent.getStringExtra("imagePath")).length() > 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFrameWithoutCodeKeepsScanningAndNoPhotoUnlessAsked() throws Exception {
        CaptureActivity activity = scan(false, null);
        assertTrue(broadcasts().isEmpty());
        // With no code in the frame, the scanner keeps running and sends nothing.
        assertTrue(!activity.isFinishing());
        scan(false, "91330100MA2B000011");
        // Index 0 belongs to this second scan, since the codeless scan broadcast nothing.
        Intent sent = broadcasts().get(0);
        assertEquals("91330100MA2B000011", sent.getStringExtra("text"));
        assertNull(sent.getStringExtra("imagePath"));
    }
}
