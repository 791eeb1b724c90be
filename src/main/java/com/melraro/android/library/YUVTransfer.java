/*
 * Rearranges YUV 4:2:0 frame bytes inside a byte array. rotate copies a w x h block of 1- or
 * 2-byte units out and writes each unit back at its rotated position. The two format converters
 * swap chroma planes or chroma byte pairs in place.
 */
package com.melraro.android.library;

/**
 * In-place conversions and rotations of camera YUV 4:2:0 frames.
 */
public class YUVTransfer {

    /** Rotates the w x h bytes at off clockwise by deg (90, 180 or 270); other values do nothing. */
    public static void rotateMatrix(byte[] data, int off, int w, int h, int deg) {
        rotate(data, off, w, h, deg, 1);
    }

    /** The same for a w x h matrix of 2-byte units (interleaved chroma). */
    public static void rotateShortMatrix(byte[] data, int off, int w, int h, int deg) {
        rotate(data, off, w, h, deg, 2);
    }

    private static void rotate(byte[] data, int off, int w, int h, int deg, int unit) {
        // Normalizes any angle into 0..359; for example -90 becomes 270 and 450 becomes 90.
        deg = ((deg % 360) + 360) % 360;
        if (deg != 90 && deg != 180 && deg != 270) {
            return;
        }
        // The block is copied out first because the rotated writes would overwrite source units
        // still needed.
        byte[] src = new byte[w * h * unit];
        System.arraycopy(data, off, src, 0, src.length);
        // Output row width is w for 180 and h for 90 or 270, since width and height swap.
        int ow = deg == 180 ? w : h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int nx, ny;
                if (deg == 90) {
                    // Example, 90 degrees with w=3, h=2: the unit at x=0, y=0 goes to nx=1, ny=0,
                    // index 0*2+1=1, the top-right corner.
                    nx = h - 1 - y;
                    ny = x;
                } else if (deg == 180) {
                    nx = w - 1 - x;
                    ny = h - 1 - y;
                } else {
                    nx = y;
                    ny = w - 1 - x;
                }
                System.arraycopy(src, (y * w + x) * unit, data, off + (ny * ow + nx) * unit, unit);
            }
        }
    }

    /** YV12 (Y, V, U planes) to I420 (Y, U, V): the two chroma planes change places. */
    public static void yV12ToYUV420P(byte[] data, int w, int h) {
        // Each chroma plane is w*h/4 bytes after the w*h luma; a 4x4 frame has Y at 0..15, V at
        // 16..19 and U at 20..23.
        int y = w * h;
        int q = y / 4;
        // One plane is saved aside so the two can trade places with three copies.
        byte[] v = new byte[q];
        System.arraycopy(data, y, v, 0, q);
        System.arraycopy(data, y + q, data, y, q);
        System.arraycopy(v, 0, data, y + q, q);
    }

    /** NV21 (Y, then V/U pairs) to NV12 (Y, then U/V pairs): each chroma pair is swapped. */
    public static void nV21To420SP(byte[] data, int w, int h) {
        int end = w * h * 3 / 2;
        // Pairs start right after the luma plane and stop at w*h*3/2; the i+1 < end test leaves a
        // trailing odd byte alone.
        for (int i = w * h; i + 1 < end; i += 2) {
            byte t = data[i];
            data[i] = data[i + 1];
            data[i + 1] = t;
        }
    }
}
