/*
 * Opens the camera once the preview surface exists and decodes one preview frame at a time with
 * ZXing, re-arming the one-shot callback after each miss until a frame yields a code. A hit is
 * broadcast with the text, plus a JPEG of that same frame when the starting intent set withPhoto,
 * and then the screen finishes. Both surfaceDestroyed and onDestroy call closeCamera, and nulling
 * the shared camera field makes the second call do nothing.
 */
package com.veltavio.fastcheck.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.util.ImageUtil;

import java.io.IOException;

/**
 * 扫码界面：相机预览逐帧识别二维码/条码，识别成功后发送广播 com.surridge.fastcheck.qrcode
 * （text：内容，imagePath：需要拍照时为该帧照片路径）并关闭
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * Receivers get the decoded text under "text". Only when withPhoto was set do they also get
     * "imagePath", which is null if the frame could not be saved.
     */
    public static final String ACTION_QRCODE = "com.surridge.fastcheck.qrcode";

    private Camera camera;
    private boolean withPhoto;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_capture;
    }

    @Override
    protected int getTitleId() {
        return R.string.capture_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        withPhoto = getIntent().getBooleanExtra("withPhoto", false);
        String batchNum = getIntent().getStringExtra("batchNum");
        TextView hint = (TextView) findViewById(R.id.capture_hint);
        if (!TextUtils.isEmpty(batchNum)) {
            hint.setText(getString(R.string.capture_hint_batch, batchNum));
        }
        SurfaceView preview = (SurfaceView) findViewById(R.id.capture_preview);
        // Opening the camera waits for surfaceCreated, because setPreviewDisplay needs the
        // holder's surface.
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Only the on-screen preview is rotated. The bytes handed to onPreviewFrame keep the
            // sensor's layout, so decode and saveFrame work on the unrotated preview width and
            // height.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // A one-shot callback delivers a single frame, so only one frame is being decoded at a
            // time; onPreviewFrame re-arms it after a miss.
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CaptureActivity", "camera", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        closeCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text == null) {
            cam.setOneShotPreviewCallback(this);
            return;
        }
        Intent intent = new Intent(ACTION_QRCODE);
        intent.putExtra("text", text);
        // The photo is built from the same bytes that just decoded, before finish, and saving runs
        // inside the camera callback.
        if (withPhoto) {
            intent.putExtra("imagePath", saveFrame(data, size.width, size.height));
        }
        sendBroadcast(intent);
        finish();
    }

    /**
     * 识别一帧 NV21 预览数据，无码返回 null
     */
    private String decode(byte[] data, int width, int height) {
        // The luminance plane alone is width*height bytes, for example 307200 for a 640x480
        // preview. A shorter buffer returns null instead of reading past its end.
        if (data == null || data.length < width * height) {
            return null;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /**
     * 保存该帧（NV21）为 JPEG，返回路径（失败为 null）
     */
    private String saveFrame(byte[] data, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = data[y * width + x] & 0xff;
                // After the Y plane, NV21 keeps one V,U byte pair for each 2x2 block of pixels,
                // row by row. For width 4 and height 2, pixel (3,1) gives 8 + 0*4 + (3 & ~1) = 10,
                // so V is byte 10 and U is byte 11.
                int uv = width * height + (y >> 1) * width + (x & ~1);
                int v = (data[uv] & 0xff) - 128;
                int u = (data[uv + 1] & 0xff) - 128;
                int r = clamp(lum + 1.402f * v);
                int g = clamp(lum - 0.344f * u - 0.714f * v);
                int b = clamp(lum + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        String path = ImageUtil.getImagePath();
        try {
            ImageUtil.saveBitmap(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888), path);
            return path;
        } catch (IOException e) {
            Log.e("CaptureActivity", "save frame", e);
            return null;
        }
    }

    private static int clamp(float c) {
        // The cast truncates, so 12.9 becomes 12, and values outside 0..255 are pinned to the
        // nearer end.
        return c < 0 ? 0 : c > 255 ? 255 : (int) c;
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first, so no further frame reaches this activity once the
            // camera is released.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        closeCamera();
        super.onDestroy();
    }
}
