/*
 * Static helpers over System.arraycopy and Arrays.fill for assembling command bytes.
 */
package com.fenvono.szzk_printdrive.util;

/**
 * Byte array helpers for building printer commands.
 */
public final class ByteUtils {

    /** Joins the parts in order; a null part (rejected parameters) adds nothing. */
    public static byte[] concat(byte[][] parts) {
        // Two passes: lengths are summed first so the result is allocated once at its exact size;
        // parts of 4 and 10 bytes give 14.
        int length = 0;
        for (byte[] part : parts) {
            if (part != null) {
                length += part.length;
            }
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, offset, part.length);
                offset += part.length;
            }
        }
        return result;
    }

    public static void copy(byte[] src, int srcPos, byte[] dst, int dstPos, int length) {
        // Throws IndexOutOfBoundsException when a range goes past either array; nothing is clamped
        // here.
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    public static void fill(byte[] data, int from, int to, byte value) {
        // to is exclusive: fill(d, 2, 5, v) sets d[2], d[3] and d[4].
        java.util.Arrays.fill(data, from, to, value);
    }
}
