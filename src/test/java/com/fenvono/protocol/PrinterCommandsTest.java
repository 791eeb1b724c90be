/*
 * Checks the exact bytes PrinterCommands builds for a formatted text line and for a QR code. It
 * also checks that QR arguments outside their ranges yield nothing but the leading two bytes 0x1B
 * 0x40.
 */
package com.fenvono.protocol;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/** The C70 command builders: the bytes of a text line and of a QR code. */
public class PrinterCommandsTest {

    /**
     * Lets expected bytes be written as ints, so values above 127 such as 0xD1 narrow to their
     * signed byte.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Spacing 10 becomes the byte 16 and spacing 15 becomes 0. Size "2","2" becomes 17, against 0
     * for "1","1". The Chinese character becomes the two bytes 0xD1 0xF9, while ASCII stays one
     * byte each.
     */
    @Test
    public void textLineIsResetSpacingSizeAlignGbkAndCrLf() throws Exception {
        // the label lines of the screens: printText(line, "1", "1", 10)
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x33, 16, 0x1D, 0x21, 0, 0x1B, 0x61, 0, 0xD1, 0xF9, 'A', 0x0D, 0x0A),
                PrinterCommands.buildFormattedText("样A", "1", "1", 10));
        // centred, double size, spacing outside the table
        assertArrayEquals(bytes(0x1B, 0x40, 0x1B, 0x33, 0, 0x1D, 0x21, 17, 0x1B, 0x61, 1, 'B', 0x0D, 0x0A),
                PrinterCommands.buildFormattedText("B", "2", "2", 15));
    }

    @Test
    public void qrCodeIsResetModuleWidthAndGsKWithVersionLevelLength() throws Exception {
        // printQR(code, 6, 0, 4) of the screens
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x77, 6, 0x1D, 0x6B, 0x61, 0, 4, 3, 0, 'C', 'Y', '1'),
                PrinterCommands.buildBarCode("CY1", 6, 0, 4));
        // the two-byte length of a longer code, another module size
        byte[] code = PrinterCommands.buildBarCode(new String(new char[300]).replace('\0', '9'), 3, 10, 4);
        // The length 300 is written low byte first: 300 & 0xFF is 44, then 1, since 300 = 1*256 +
        // 44. Only the 12 header bytes are compared.
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x77, 3, 0x1D, 0x6B, 0x61, 10, 4, 300 & 0xFF, 1),
                java.util.Arrays.copyOf(code, 12));
    }

    @Test
    public void qrCodeOutsideItsRangesIsOnlyTheReset() {
        // Module width 7, the 17 in the third argument and the 0 in the fourth each fall outside
        // the accepted range.
        assertArrayEquals(bytes(0x1B, 0x40), PrinterCommands.buildBarCode("CY1", 7, 0, 4));
        assertArrayEquals(bytes(0x1B, 0x40), PrinterCommands.buildBarCode("CY1", 6, 17, 4));
        assertArrayEquals(bytes(0x1B, 0x40), PrinterCommands.buildBarCode("CY1", 6, 0, 0));
    }
}
