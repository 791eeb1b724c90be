package com.fenvono.commands;

import android.graphics.Bitmap;

import com.fenvono.protocol.PrinterCommands;
import com.fenvono.szzk_printdrive.BluetoothFactory;
import com.fenvono.szzk_printdrive.service.ChatService;
import com.fenvono.szzk_printdrive.util.ByteUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device I/O of the print requests over the C70 link: each call writes its command bytes, and
 * the status and verify calls wait for the printer's answer.
 */
public final class PrinterCommand {

    private static final LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<Byte>();

    /** Bytes read from the printer. */
    public static void received(byte[] data) {
        for (byte b : data) {
            input.offer(b);
        }
    }

    static void clearInput() {
        input.clear();
    }

    /** The next byte from the printer, or -1 when none comes within timeout ms. */
    static int readByte(long timeout) {
        try {
            Byte b = input.poll(Math.max(timeout, 0), TimeUnit.MILLISECONDS);
            return b == null ? -1 : b & 0xFF;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    public static boolean writeRaw(byte[] data) {
        ChatService link = BluetoothFactory.mChatService;
        if (link == null || link.getState() != ChatService.STATE_CONNECTED || data == null) {
            return false;
        }
        return link.write(data);
    }

    /** DLE EOT 1: asks the printer status and waits timeout ms for its byte. */
    public static boolean readStatus(byte[] status, int timeout) {
        clearInput();
        if (!writeRaw(new byte[]{0x10, 0x04, 0x01})) {
            return false;
        }
        int b = readByte(timeout);
        if (b < 0) {
            return false;
        }
        status[0] = (byte) b;
        return true;
    }

    /** Sends data and checks that the printer answers with expected. */
    public static boolean writeAndVerify(byte[] data, byte[] expected) {
        clearInput();
        if (!writeRaw(data)) {
            return false;
        }
        for (byte e : expected) {
            int b = readByte(1000);
            if (b < 0 || (byte) b != e) {
                return false;
            }
        }
        return true;
    }

    public static boolean writeData(byte[] data, int pos, int length) {
        byte[] part = new byte[length];
        ByteUtils.copy(data, pos, part, 0, length);
        return writeRaw(part);
    }

    /** Raster rows of the region at startY; returns startY once written, -1 otherwise. */
    public static int writeRegion(byte[] data, int startX, int startY, int mode) {
        byte[] position = {0x1b, 0x24, (byte) startX, (byte) (startX >> 8)};
        return writeRaw(ByteUtils.concat(new byte[][]{position, data})) ? startY : -1;
    }

    public static void printBitmap(Bitmap bitmap, int x, int y) {
        writeRaw(PrinterCommands.buildBitmapRaster(x, y, bitmap.getWidth(), bitmap));
    }

    public static void printImage(Bitmap bitmap, int x, int y) {
        byte[] position = {0x1b, 0x24, (byte) x, (byte) (x >> 8)};
        writeRaw(ByteUtils.concat(new byte[][]{position, PrinterCommands.bitmapToBytes(bitmap, bitmap.getWidth(), 0)}));
    }

    public static void printText(String text, String englishStyle, int startCol, int startRow,
                                 int charKerning, int rowKerning, int rotate) {
        writeRaw(PrinterCommands.buildLabelText(startCol, startRow, 0, rotate, charKerning, rowKerning, text));
    }

    /** ESC d n */
    public static void feedPaper(int lines) {
        writeRaw(new byte[]{0x1b, 0x64, (byte) lines});
    }

    /** GS V m */
    public static void cutPaper(int mode) {
        writeRaw(new byte[]{0x1d, 0x56, (byte) mode});
    }

    /** DLE EOT n */
    public static void queryState(int mode) {
        writeRaw(new byte[]{0x10, 0x04, (byte) mode});
    }

    /** Label page size in dots. */
    public static void adjustSize(int width, int height) {
        writeRaw(new byte[]{0x1a, 0x5b, 0x00, 0, 0, 0, 0,
                (byte) width, (byte) (width >> 8), (byte) height, (byte) (height >> 8), 0});
    }

    public static void print2dBarcode(String text, int version, int correctLevel, int elementWidth, int height,
                                      int align, int extra) {
        writeRaw(ByteUtils.concat(new byte[][]{{0x1b, 0x61, (byte) align},
                PrinterCommands.buildBarCode(text, elementWidth, version, correctLevel)}));
    }

    public static void printBarcode(String text, int barcodeType, int hriPosition) {
        writeRaw(PrinterCommands.buildSymbolCommand(text, 0, barcodeType, 2, 80, 0, hriPosition));
    }

    /** The barcode with its text printed below. */
    public static void printBarcodeText(String text, int barcodeType, int checkBitNum) {
        writeRaw(PrinterCommands.buildSymbolCommand(text, 0, barcodeType, 2, 80, 0, 2));
    }

    /** initPrintNum copies of the barcode with its text below. */
    public static void printBarcodeEx(String text, int barcodeType, int checkBitNum, int initPrintNum) {
        for (int i = 0; i < initPrintNum; i++) {
            printBarcodeText(text, barcodeType, checkBitNum);
        }
    }

    public static void printBarcodeAligned(String text, int barcodeType, int alignMode) {
        writeRaw(ByteUtils.concat(new byte[][]{{0x1b, 0x61, (byte) alignMode},
                PrinterCommands.buildSymbolCommand(text, 0, barcodeType, 2, 80, 0, 0)}));
    }
}
