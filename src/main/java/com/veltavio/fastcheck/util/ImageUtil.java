/*
 * Saves camera output and decodes, rotates and shrinks photos as files under external storage.
 * getImagePath names every new file, and each save path uses it. createImageThumbnail shrinks a
 * photo in two steps: a cheap power-of-two sample while decoding, then exact scaling.
 * onActivityResult turns a camera or gallery result into a file path by trying a file URI, then a
 * media query, then an inline thumbnail.
 */
package com.veltavio.fastcheck.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片工具：保存、旋转、压缩照片
 */
public class ImageUtil {

    /**
     * The counter is shared by all callers and guarded by the synchronized getImagePath. It keeps
     * names unique when several photos get the same one-second timestamp.
     */
    private static int seq = 0;

    /**
     * 新照片文件路径（sdcard/ysb/image/）
     */
    public static synchronized String getImagePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "ysb/image");
        if (!dir.exists()) {
            // The result of mkdirs is not checked; a failure appears later when the file is opened
            // for writing.
            dir.mkdirs();
        }
        String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + "_" + (seq++) + ".jpg";
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * 保存拍照数据，失败返回 null
     */
    public static String saveBitmap(byte[] data) {
        if (data == null) {
            return null;
        }
        String path = getImagePath();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            out.write(data);
            // The path is returned before the finally block runs, so the stream is always closed
            // first.
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(out);
        }
    }

    /**
     * 保存图片为 JPEG
     */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Quality 100 keeps the most detail the JPEG encoder allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            close(out);
        }
    }

    /**
     * 读取图片并旋转 degrees 度
     */
    public static Bitmap getRotateBitmap(String path, float degrees) {
        // A file that cannot be decoded gives null instead of an exception.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With filter set to true, the rotated pixels are smoothed. For 90 or 270 degrees the
        // result swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 生成缩略图：长边不超过 maxSize，按 quality 压缩后写入 thumbPath
     */
    public static void createImageThumbnail(Context context, String srcPath, String thumbPath, int maxSize, int quality)
            throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        int sample = 1;
        // Example: a 4000x3000 source with maxSize 800 doubles the sample to 2, then 4. At 8 the
        // size would be 500x375, which is below 800, so the sample stays 4 and the decode gives
        // about 1000x750.
        while (options.outWidth / (sample * 2) >= maxSize || options.outHeight / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + srcPath);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Continuing the example, 1000x750 has a long side above 800. The scale is 0.8, so the
        // thumbnail is 800x600.
        if (w > maxSize || h > maxSize) {
            float scale = (float) maxSize / Math.max(w, h);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
        }
        FileOutputStream out = new FileOutputStream(thumbPath);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            out.flush();
        } finally {
            close(out);
        }
    }

    /**
     * 系统相机/相册返回结果，返回照片文件路径（失败为 null）
     */
    public static String onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // requestCode is not read here; only the result code and the intent decide the outcome.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        Uri uri = data.getData();
        if (uri != null) {
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            // Content URIs are resolved through the media DATA column. An empty cursor or a null
            // cursor falls through to the thumbnail check below.
            Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // This is the last fallback: a small bitmap in the "data" extra is saved at full quality
        // to a new file path.
        if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            String path = getImagePath();
            try {
                saveBitmap((Bitmap) data.getExtras().get("data"), path);
                return path;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Errors while closing are swallowed, so a close failure never hides the method's own result
     * or exception.
     */
    private static void close(FileOutputStream out) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
