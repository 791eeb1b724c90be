// Stand-in for the Gprinter SDK's com.gprinter.command.EscCommand (vendor SDK, no registry serves it).
package com.gprinter.command;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Collects an ESC/POS receipt command by command; getCommand() gives the bytes to send.
 */
public class EscCommand {

    public enum JUSTIFICATION {
        /**
         * Only LEFT and CENTER exist in this stub. ESC a also takes 2 for right alignment, which
         * the SDK's JUSTIFICATION offers as RIGHT.
         */
        LEFT(0), CENTER(1);

        private final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }
    }

    public enum FONT {
        FONTA(0);

        private final byte value;

        FONT(int value) {
            this.value = (byte) value;
        }
    }

    public enum ENABLE {
        /**
         * Only OFF exists in this stub, so every print mode built from it has bits 3, 4, 5 and 7
         * clear. The SDK's ENABLE also has ON.
         */
        OFF(0);

        private final byte value;

        ENABLE(int value) {
            this.value = (byte) value;
        }
    }

    private final Vector<Byte> command = new Vector<Byte>();

    private void add(byte... bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION just) {
        add((byte) 0x1b, (byte) 'a', just.value);
    }

    /** ESC ! n: bit 0 font, bit 3 emphasized, bit 4 double height, bit 5 double width, bit 7 underline. */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth,
                                    ENABLE underline) {
        int n = font.value | emphasized.value << 3 | doubleHeight.value << 4 | doubleWidth.value << 5
                | underline.value << 7;
        add((byte) 0x1b, (byte) '!', (byte) n);
    }

    /** The text in GB2312, as the printer's code page. */
    public void addText(String text) {
        try {
            add(text.getBytes("GB2312"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add((byte) 0x0a);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte n) {
        add((byte) 0x1b, (byte) 'd', n);
    }

    /**
     * GS v 0 m xL xH yL yH d...: the bitmap scaled to nWidth dots, one bit per dot, a dot set
     * where the pixel is dark.
     */
    public void addRastBitImage(Bitmap bitmap, int nWidth, int nMode) {
        if (bitmap == null) {
            return;
        }
        int width = nWidth;
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        Bitmap image = width == bitmap.getWidth() ? bitmap : Bitmap.createScaledBitmap(bitmap, width, height, true);
        int bytesPerRow = (width + 7) / 8;
        add((byte) 0x1d, (byte) 'v', (byte) '0', (byte) nMode,
                (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8));
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < bytesPerRow * 8; x += 8) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int px = x + bit;
                    if (px < width && isDark(row[px])) {
                        b |= 0x80 >> bit;
                    }
                }
                add((byte) b);
            }
        }
    }

    private static boolean isDark(int color) {
        if (Color.alpha(color) < 128) {
            return false;
        }
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance < 128;
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
