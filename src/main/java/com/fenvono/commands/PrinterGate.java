/*
 * Holds a volatile state value that other code sets and reads, and sends raster images as a GS v 0
 * command through PrinterCommand.writeRaw.
 */
package com.fenvono.commands;

import com.fenvono.szzk_printdrive.util.ByteUtils;

/**
 * The raster gate of the printer: its state (2 once the device has been opened for regions) and
 * raw raster writes.
 */
public final class PrinterGate {

    private static volatile int state;

    public static void resetState(int newState) {
        state = newState;
    }

    public static int getState() {
        return state;
    }

    /** Sends lines rows of width bytes as one GS v 0 raster; returns the row width written, or 0. */
    public static int writeBytes(byte[] data, int lines, int width) {
        byte[] header = {0x1d, 0x76, 0x30, 0, (byte) width, (byte) (width >> 8), (byte) lines, (byte) (lines >> 8)};
        byte[] rows = new byte[lines * width];
        // Short data leaves the rest of the raster zero; long data is cut to lines * width bytes.
        ByteUtils.copy(data, 0, rows, 0, Math.min(rows.length, data.length));
        return PrinterCommand.writeRaw(ByteUtils.concat(new byte[][]{header, rows})) ? width : 0;
    }
}
