/*
 * Prepares Android bitmaps for a dot printer and keeps no state. toBitPackedBytes is the main
 * path. It makes a desaturated copy with toGrayscale and reads its pixels. binarize then marks
 * each pixel dark (1) or light (0) against the image's mean level, and the marks are packed eight
 * to a byte, most significant bit first. padToByteWidth widens an image with white columns so each
 * row fills whole bytes, and scaleBitmap resizes an image to exact target dimensions.
 */
package com.fenvono.szzk_printdrive;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public final class BitmapConverter {

	/**
	 * Draws the original through a zero-saturation colour matrix onto a new ARGB_8888 bitmap of
	 * the same width and height, so the red, green and blue channels of each result pixel end up
	 * equal.
	 */
	public static Bitmap toGrayscale(Bitmap original) {
		int width = original.getHeight();
		Bitmap result = Bitmap.createBitmap(original.getWidth(),
				width, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(result);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(.0f);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(original, 0, 0, paint);
		return result;
	}

	public static Bitmap scaleBitmap(Bitmap original, int newWidth,
			int newHeight) {
		int width = original.getWidth();
		int height = original.getHeight();

		// The x and y factors are computed separately, so the aspect ratio is not kept; e.g.
		// 400x300 to 200x300 gives factors 0.5 and 1.0. The true flag passed to createBitmap asks
		// for filtered sampling.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(original, 0, 0, width,
				height, matrix, true);
		return resizedBitmap;
	}

	public static void binarize(int[] intArray, int w, int h, byte[] out) {
		int averageColor = 0;
		int k1 = 0, index = 0;
		for (int col = 0; col < h; col++) {
			for (int row = 0; row < w; row++) {
				averageColor += (intArray[index] & 0x000000FF);
				index++;
			}
		}
		// The threshold is the integer mean of the low byte (blue channel) of every pixel; after
		// toGrayscale that channel equals the gray level. With w or h zero this division throws
		// ArithmeticException.
		averageColor /= (w * h);
		index = 0;
		for (int col = 0; col < h; col++) {
			for (int row = 0; row < w; row++) {
				k1 = (intArray[index] & 0x000000FF);
				// Brighter than the mean gives 0, equal or darker gives 1; e.g. levels 200 and 100
				// give mean 150, so out gets 0 then 1. out must hold at least w*h entries.
				if (k1 > averageColor) {
					out[index] = 0;
				} else {
					out[index] = 1;
				}
				index++;
			}
		}
	}

	public static byte[] toBitPackedBytes(Bitmap bitmap) {
		Bitmap grayScale = toGrayscale(bitmap);
		int[] intBitmap = new int[grayScale.getWidth()
				* grayScale.getHeight()];
		byte[] byteBitmap = new byte[grayScale.getWidth()
				* grayScale.getHeight()];

		grayScale.getPixels(intBitmap, 0, grayScale.getWidth(), 0, 0,
				grayScale.getWidth(), grayScale.getHeight());
		binarize(intBitmap, grayScale.getWidth(), grayScale.getHeight(),
				byteBitmap);

		// pairs of (off, on) weights for the first seven pixels of each byte
		int[] byteWeight = { 0, 128, 0, 64, 0, 32, 0, 16, 0, 8, 0, 4, 0, 2 };
		// Pixels past the last full group of eight are dropped, and rows stay byte-aligned only
		// when the width is a multiple of 8, as padToByteWidth ensures.
		byte[] bits = new byte[byteBitmap.length / 8];
		int offset = 0;

		for (int i = 0; i < bits.length; i++) {
			int accum;
			// Each mark (0 or 1) picks the off or on weight of its slot, and the eighth pixel adds
			// its mark directly as weight 1; e.g. marks 1,0,0,0,0,0,0,1 give 128+1=129, stored as
			// byte -127.
			accum = byteWeight[0 + byteBitmap[offset + 0]];
			accum += byteWeight[2 + byteBitmap[offset + 1]];
			accum += byteWeight[4 + byteBitmap[offset + 2]];
			accum += byteWeight[6 + byteBitmap[offset + 3]];
			accum += byteWeight[8 + byteBitmap[offset + 4]];
			accum += byteWeight[10 + byteBitmap[offset + 5]];
			accum += byteWeight[12 + byteBitmap[offset + 6]];
			accum += byteBitmap[offset + 7];
			bits[i] = (byte) accum;
			offset += 8;
		}
		return bits;
	}

	/**
	 * Pads the bitmap on the right with white pixels so that its width is a
	 * multiple of 8.
	 */
	public static Bitmap padToByteWidth(Bitmap bitmap, int maxWidth,
			int allowPad, int bytesPerBlock) {

		if (bitmap.getWidth() % 8 != 0) { // The width isn't divisible by 8, add
											// padding
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			int[] temp = new int[width * height];
			bitmap.getPixels(temp, 0, width, 0, 0, width, height);

			// Rounds the width up to the next multiple of 8, e.g. 50 becomes 56; the height stays
			// the same.
			int newwidth = ((width + 8 -1) / 8) * 8;
			int newheight = height + 1 -1;
			int[] newtemp = new int[newwidth * newheight];
			bitmap = Bitmap.createBitmap(newwidth, newheight,
					Bitmap.Config.ARGB_8888);

			for (int y = 0; y < newheight; y++) {
				for (int x = 0; x < newwidth; x++) {
					if (y < height && x < width) {
						int k1 = y * newwidth + x;
						int k2 = y * width + x;
						newtemp[k1] = temp[k2];
					}else {
						// -1 is 0xFFFFFFFF, opaque white, so the added columns carry the brightest
						// level when binarized.
						newtemp[y * newwidth + x] = -1;
					}
				}
			}
			// This branch returns a new bitmap; when the width is already a multiple of 8, the
			// input bitmap itself is returned.
			bitmap.setPixels(newtemp, 0, newwidth, 0, 0, newwidth, newheight);

		} else {
			bitmap.getHeight();
		}
		return bitmap;
	}
}
