/*
 * Turns text into a black-on-white QR code bitmap of exactly the requested size. Every pixel
 * starts white. Nonempty content is encoded as UTF-8 with a one-module margin into a BitMatrix
 * whose set bits are painted black. An encoding failure is only printed, so the caller then gets
 * the all-white image, just as for null or empty content.
 */
package com.veltavio.fastcheck.zxing;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class QRCodeUtil {

    /**
     * 生成 width x height 的黑白二维码图片（内容为空时生成空白图片）
     */
    public static Bitmap create2DCoderBitmap(String content, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xffffffff;
        }
        if (content != null && content.length() > 0) {
            try {
                Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                hints.put(EncodeHintType.MARGIN, 1);
                BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
                // The loops read only width by height cells, one bitmap pixel per matrix cell,
                // stored row-major at y*width+x.
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        if (matrix.get(x, y)) {
                            pixels[y * width + x] = 0xff000000;
                        }
                    }
                }
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
