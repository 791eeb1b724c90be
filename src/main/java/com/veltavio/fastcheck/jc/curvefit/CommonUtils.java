/*
 * Static helpers that turn hex text into command bytes and fill a double array with a single
 * value.
 */
package com.veltavio.fastcheck.jc.curvefit;

/**
 * Helpers shared by the instrument models: hex command strings and array filling.
 */
public class CommonUtils {

    /**
     * "A5 00 00 03 01 01 00 03" → the 8 bytes it spells; hex pairs separated by blanks.
     */
    public static byte[] stringToBytes(String hex) {
        String[] parts = hex.trim().split("\\s+");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each pair is parsed as an int and then narrowed to a byte, so "FF" becomes -1; an
            // empty or non-hex part throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    public static void array_init(double[] array, double value) {
        for (int i = 0; i < array.length; i++) {
            array[i] = value;
        }
    }
}
