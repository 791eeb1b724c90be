/*
 * Builds byte commands for a printer and parses its framed replies. The static builders each
 * return a new array: text commands carry GBK-encoded text and coordinates as low byte then high
 * byte, image builders scale a bitmap to a width rounded up to eight, reduce it to black and white
 * and pack the 0/1 pixels with packRasterRows, and barcode builders fill slots of static arrays in
 * PrintCommands before joining them. On the instance side each received byte goes to parseByte,
 * and packetId and payloadLength change only when a whole frame has arrived.
 */
package com.fenvono.protocol;

import android.graphics.Bitmap;

import com.fenvono.szzk_printdrive.BitmapConverter;
import com.fenvono.szzk_printdrive.PrintCommands;
import com.fenvono.szzk_printdrive.service.BitmapRenderer;
import com.fenvono.szzk_printdrive.util.ByteUtils;

import java.io.UnsupportedEncodingException;

public class PrinterCommands
{
    public int limit;
    /**
     * The high byte must arrive first and the low byte second, so 1022 (0x03FE) expects 3 then
     * 0xFE.
     */
    private int syncWord;

    public int payloadLength;
    public int packetId;
    /**
     * 0 while hunting for a frame start, otherwise the count of bytes stored in buffer and the
     * next write position.
     */
    public int parseState;
    private int bufferSize;
    public byte[] buffer;

    /**
     * The buffer is 4096 bytes for any size argument.
     */
    public PrinterCommands( int size )
    {
        super ();
        this.limit = 1023;
        this.syncWord = 1022;
        this.payloadLength = 0;
        this.packetId = 0;
        this.parseState = 0;
        this.bufferSize = 4096;
        this.buffer = new byte[ this.bufferSize ];
    }

    /**
     * Layout: 26, 48, 0, x and y each as low then high byte, font, rotation, the two scales, the
     * GBK text and a closing zero. With x = 300 bytes 3 and 4 are 44 and 1, and the text "AB"
     * gives a 14-byte command.
     */
    public static byte[] buildLabelText( int x,
                                         int y,
                                         int fontType,
                                         int rotation,
                                         int xScale,
                                         int yScale,
                                         String text )
    {
        byte[] textBytes = null;
        try
        {
            textBytes = text.getBytes( "GBK" );
        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        // 11 header bytes, the text and a terminating zero
        int length = textBytes.length + 11 + 1;
        byte[] command = new byte[ length ];
        command[ 0 ] = 26;
        command[ 1 ] = 48;
        command[ 2 ] = 0;
        command[ 3 ] = ( byte )x;
        command[ 4 ] = ( byte )( x >> 8 );
        command[ 5 ] = ( byte )y;
        command[ 6 ] = ( byte )( y >> 8 );
        command[ 7 ] = ( byte )fontType;
        command[ 8 ] = ( byte )rotation;
        command[ 9 ] = ( byte )xScale;
        command[ 10 ] = ( byte )yScale;
        ByteUtils.copy( textBytes, 0, command, 11, textBytes.length );
        command[ length - 1 ] = 0;
        return command;
    }

    /**
     * Same length as buildLabelText with other slots: type at byte 3, a fixed 2 at byte 4, x and y
     * at bytes 5 to 8, a fixed 4 at byte 9 and size at byte 10.
     */
    public static byte[] buildTextStyle( int x, int y, int type, int size, String text )
    {
        byte[] textBytes = null;
        try
        {
            textBytes = text.getBytes( "GBK" );
        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        int length = textBytes.length + 11 + 1;
        byte[] command = new byte[ length ];
        command[ 0 ] = 26;
        command[ 1 ] = 49;
        command[ 2 ] = 0;
        command[ 3 ] = ( byte )type;
        command[ 4 ] = 2;
        command[ 5 ] = ( byte )x;
        command[ 6 ] = ( byte )( x >> 8 );
        command[ 7 ] = ( byte )y;
        command[ 8 ] = ( byte )( y >> 8 );
        command[ 9 ] = 4;
        command[ 10 ] = ( byte )size;
        ByteUtils.copy( textBytes, 0, command, 11, textBytes.length );
        command[ length - 1 ] = 0;
        return command;
    }

    /**
     * Returns a 13-byte header, then the packed image bytes; the header holds x, y and the padded
     * bitmap's width and height, each low byte first, taken from the same bitmap the image bytes
     * come from.
     */
    public static byte[] buildBitmapRaster( int x,
                                            int y,
                                            int width,
                                            Bitmap bitmap )
    {
        BitmapRenderer renderer = new BitmapRenderer();
        // width and height rounded up to whole bytes
        int alignedWidth = ( width + 7 ) / 8 * 8;
        // Height keeps the aspect ratio and rounds up to a multiple of 8: a 600 by 400 bitmap at
        // width 380 gets 384, and 400 * 384 / 600 = 256 stays 256.
        int alignedHeight = ( bitmap.getHeight() * alignedWidth / bitmap.getWidth() + 7 ) / 8 * 8;
        Bitmap source = bitmap;
        // A bitmap already alignedWidth wide is not scaled, so its height stays as it is even if
        // not a multiple of 8.
        if ( source.getWidth() != alignedWidth )
        {
            source = BitmapConverter.scaleBitmap( bitmap, alignedWidth, alignedHeight );
        }
        renderer.setBitmap( BitmapConverter.toGrayscale( source ) );
        Bitmap padded = BitmapConverter.padToByteWidth( renderer.getBitmap(), 8, 1, -1 );
        int paddedWidth = padded.getWidth();
        int paddedHeight = padded.getHeight();
        byte[] imageBytes = BitmapConverter.toBitPackedBytes( padded );
        byte[] header = { 26, 33, 1,
                ( byte )x, ( byte )( x >> 8 ),
                ( byte )y, ( byte )( y >> 8 ),
                ( byte )paddedWidth, ( byte )( paddedWidth >> 8 ),
                ( byte )paddedHeight, ( byte )( paddedHeight >> 8 ),
                0, 17 };
        return ByteUtils.concat( new byte[][]{ header, imageBytes } );
    }

    /**
     * Same scaling and black-and-white steps as buildBitmapWithMode without an alignment prefix;
     * rows are always packed with mode 0.
     */
    public static byte[] bitmapToBytes( Bitmap bitmap, int width, int mode )
    {
        int alignedWidth = ( width + 7 ) / 8 * 8;
        int alignedHeight = ( bitmap.getHeight() * alignedWidth / bitmap.getWidth() + 7 ) / 8 * 8;
        Bitmap source = bitmap;
        if ( source.getWidth() != alignedWidth )
        {
            source = BitmapConverter.scaleBitmap( bitmap, alignedWidth, alignedHeight );
        }
        Bitmap grayBitmap = BitmapConverter.toGrayscale( source );
        int[] pixels = new int[ grayBitmap.getWidth() * grayBitmap.getHeight() ];
        // One byte per pixel; packRasterRows later needs each entry to be 0 or 1.
        byte[] monoPixels = new byte[ grayBitmap.getWidth() * grayBitmap.getHeight() ];
        grayBitmap.getPixels( pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight() );
        BitmapConverter.binarize( pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), monoPixels );
        int height = grayBitmap.getHeight();
        int bitmapWidth = grayBitmap.getWidth();
        int index = 0;
        // paint the bitmap with the black and white result
        for ( int row = 0; row < height; row++ )
        {
            for ( int column = 0; column < bitmapWidth; column++ )
            {
                // 0 paints opaque white (-1) and anything else opaque black (0xFF000000); the
                // result is returned from monoPixels, so this painting does not alter it.
                if ( monoPixels[ index ] == 0 )
                {
                    grayBitmap.setPixel( column, row, -1 );
                }
                else
                {
                    grayBitmap.setPixel( column, row, -16777216 );
                }
                index++;
            }
        }
        return packRasterRows( monoPixels, alignedWidth, 0 );
    }

    /**
     * Align "3" gives right, "2" center, and null or any other value left; only the low bit of
     * mode reaches each row header.
     */
    public static byte[] buildBitmapWithMode( Bitmap bitmap,
                                              int width,
                                              int mode,
                                              String align )
    {
        byte[] alignLeft = { 27, 97, 0 };
        byte[] alignCenter = { 27, 97, 1 };
        byte[] alignRight = { 27, 97, 2 };
        byte[] alignCommand = alignLeft;
        if ( align != null )
        {
            if ( align.equals( "3" ) )
            {
                alignCommand = alignRight;
            }
            else if ( align.equals( "2" ) )
            {
                alignCommand = alignCenter;
            }
        }
        int alignedWidth = ( width + 7 ) / 8 * 8;
        int alignedHeight = ( bitmap.getHeight() * alignedWidth / bitmap.getWidth() + 7 ) / 8 * 8;
        Bitmap source = bitmap;
        if ( source.getWidth() != alignedWidth )
        {
            source = BitmapConverter.scaleBitmap( bitmap, alignedWidth, alignedHeight );
        }
        Bitmap grayBitmap = BitmapConverter.toGrayscale( source );
        int[] pixels = new int[ grayBitmap.getWidth() * grayBitmap.getHeight() ];
        byte[] monoPixels = new byte[ grayBitmap.getWidth() * grayBitmap.getHeight() ];
        grayBitmap.getPixels( pixels, 0, grayBitmap.getWidth(), 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight() );
        BitmapConverter.binarize( pixels, grayBitmap.getWidth(), grayBitmap.getHeight(), monoPixels );
        return ByteUtils.concat( new byte[][]{ alignCommand, packRasterRows( monoPixels, alignedWidth, mode ) } );
    }

    /**
     * Puts the reset 27, 64, also sent first by buildFormattedText, before the body from
     * buildBarCodeBody.
     */
    public static byte[] buildBarCode( String text, int moduleSize, int version, int errorLevel )
    {
        byte[] body = buildBarCodeBody( text, moduleSize, version, errorLevel );
        return ByteUtils.concat( new byte[][]{ { 27, 64 }, body } );
    }

    /**
     * Returns null when type is outside 65 to 73, width outside 2 to 6, height outside 1 to 255 or
     * GBK encoding fails; otherwise it fills slots of the static PrintCommands arrays and joins
     * them with the text.
     */
    public static byte[] buildSymbolCommand( String text, int offset, int type, int width, int height, int font, int hriPosition )
    {
        byte[] command;
        if ( type < 65 || type > 73 || width < 2 || width > 6 || height <= 0 || height > 255 )
        {
            command = null;
        }
        else
        {
            command = null;
            byte[] textBytes;
            try
            {
                textBytes = text.getBytes( "GBK" );
            }
            catch ( UnsupportedEncodingException e )
            {
                return command;
            }
            // The slots are written just before the concat, and barcodeWidth is shared with
            // buildBarCodeBody, so each call must set every value it depends on.
            PrintCommands.absolutePositionCommand[ 2 ] = 0;
            PrintCommands.absolutePositionCommand[ 3 ] = 0;
            PrintCommands.barcodeWidth[ 2 ] = ( byte )width;
            PrintCommands.barcodeHeight[ 2 ] = ( byte )height;
            PrintCommands.hriFontCommand[ 2 ] = 0;
            // Only the two low bits stay: 6 becomes 2.
            PrintCommands.hriPositionCommand[ 2 ] = ( byte )( hriPosition & 3 );
            PrintCommands.barcodePrint[ 2 ] = ( byte )type;
            PrintCommands.barcodePrint[ 3 ] = ( byte )textBytes.length;
            command = ByteUtils.concat( new byte[][]{ PrintCommands.absolutePositionCommand, PrintCommands.barcodeWidth,
                    PrintCommands.barcodeHeight, PrintCommands.hriFontCommand, PrintCommands.hriPositionCommand,
                    PrintCommands.barcodePrint, textBytes } );
        }
        return command;
    }

    /**
     * Output order is reset with line spacing, size, alignment, GBK text, then carriage return and
     * line feed.
     */
    public static byte[] buildFormattedText( String text,
                                             String align,
                                             String size,
                                             int lineSpacing )
    {
        byte[] textBytes = null;
        byte[] lineFeed = { 13, 10 };
        byte[] normalSize = { 29, 33, 0 };
        byte[] doubleSize = { 29, 33, 17 };
        byte[] doubleWidth = { 29, 33, 16 };
        byte[] doubleHeight = { 29, 33, 1 };
        byte[] alignLeft = { 27, 97, 0 };
        byte[] alignCenter = { 27, 97, 1 };
        byte[] alignRight = { 27, 97, 2 };
        // printer reset followed by the line spacing
        byte[] initCommand;
        // For 10 to 60 in steps of 10 the spacing byte is 1.6 times the value, e.g. 30 gives 48;
        // any other value gives 0.
        if ( lineSpacing == 10 )
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 16 };
        }
        else if ( lineSpacing == 20 )
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 32 };
        }
        else if ( lineSpacing == 30 )
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 48 };
        }
        else if ( lineSpacing == 40 )
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 64 };
        }
        else if ( lineSpacing == 50 )
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 80 };
        }
        else if ( lineSpacing == 60 )
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 96 };
        }
        else
        {
            initCommand = new byte[]{ 27, 64, 27, 51, 0 };
        }
        byte[] sizeCommand;
        // "2" selects doubleSize, "3" doubleWidth, "4" doubleHeight; null or any other value gives
        // normal size.
        if ( size == null )
        {
            sizeCommand = normalSize;
        }
        else if ( size.equals( "2" ) )
        {
            sizeCommand = doubleSize;
        }
        else if ( size.equals( "3" ) )
        {
            sizeCommand = doubleWidth;
        }
        else if ( size.equals( "4" ) )
        {
            sizeCommand = doubleHeight;
        }
        else
        {
            sizeCommand = normalSize;
        }
        // Only align "2" keeps center; "3" gives right, and null or any other value left.
        byte[] alignCommand = alignCenter;
        if ( align != null )
        {
            if ( align.equals( "3" ) )
            {
                alignCommand = alignRight;
            }
            else if ( !align.equals( "2" ) )
            {
                alignCommand = alignLeft;
            }
        }
        else
        {
            alignCommand = alignLeft;
        }
        try
        {
            textBytes = text.getBytes( "GBK" );
        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        return ByteUtils.concat( new byte[][]{ initCommand, sizeCommand, alignCommand, textBytes, lineFeed } );
    }

    // Packs 0/1 pixels into one raster command per row, eight pixels per byte
    public static byte[] packRasterRows( byte[] pixels, int width, int mode )
    {
        // Each table maps a pixel of 0 or 1 to its bit, so pixels must be 0 or 1; the eighth pixel
        // is added as is and becomes bit 0.
        int[] bit7 = { 0, 128 };
        int[] bit6 = { 0, 64 };
        int[] bit5 = { 0, 32 };
        int[] bit4 = { 0, 16 };
        int[] bit3 = { 0, 8 };
        int[] bit2 = { 0, 4 };
        int[] bit1 = { 0, 2 };
        // width should be a multiple of 8 equal to the pixel row length; pixels after the last
        // full row are not emitted.
        int rows = pixels.length / width;
        int bytesPerRow = width / 8;

        // Each row is an 8-byte header plus bytesPerRow data bytes: width 384 gives 48 + 8 = 56
        // bytes per row, with mode bit, 48, 0, 1, 0 after the first three header bytes.
        byte[] result = new byte[ ( bytesPerRow + 8 ) * rows ];
        int index = 0;

        for ( int row = 0; row < rows; row++ )
        {
            int offset = row * ( bytesPerRow + 8 );
            result[ offset ] = 29;
            result[ offset + 1 ] = 118;
            result[ offset + 2 ] = 48;
            result[ offset + 3 ] = ( byte )( mode & 1 );
            result[ offset + 4 ] = ( byte )( bytesPerRow % 256 );
            result[ offset + 5 ] = ( byte )( bytesPerRow / 256 );
            result[ offset + 6 ] = 1;
            result[ offset + 7 ] = 0;

            for ( int column = 0; column < bytesPerRow; column++ )
            {
                // The leftmost pixel is the high bit: 1,0,1,0,0,0,0,1 gives 128 + 32 + 1 = 161.
                result[ offset + 8 + column ] = ( byte )( bit7[ pixels[ index ] ] + bit6[ pixels[ index + 1 ] ]
                        + bit5[ pixels[ index + 2 ] ] + bit4[ pixels[ index + 3 ] ] + bit3[ pixels[ index + 4 ] ]
                        + bit2[ pixels[ index + 5 ] ] + bit1[ pixels[ index + 6 ] ] + pixels[ index + 7 ] );
                index += 8;
            }
        }
        return result;
    }

    /**
     * Writes data[0] to data[length - 1] as two uppercase hex digits each, zero-padded below 16; a
     * space follows each byte except index data.length - 1, so {10, 255} gives "0A FF".
     */
    public static String toHexString( byte[] data, int offset, int length )
    {
        StringBuffer buffer = new StringBuffer( data.length << 1 );
        for ( int i = 0; i < length; i++ )
        {
            if ( ( data[ i ] & 0xFF ) < 16 )
            {
                buffer.append( "0" );
            }
            buffer.append( Long.toString( data[ i ] & 0xFF, 16 ) );
            if ( i < data.length - 1 )
            {
                buffer.append( " " );
            }
        }
        return buffer.toString().toUpperCase();
    }

    /**
     * Under 26, 84, 1 it carries x and y at bytes 3 to 6, 0 and 96 at bytes 7 and 8, 16 at byte 9
     * for style 1 else 0, a scale code at byte 10, then the GBK text and a zero.
     */
    public static byte[] buildPrintSettings( int x,
                                             int y,
                                             int scale,
                                             int style,
                                             String text )
    {
        byte[] textBytes = null;
        try
        {
            textBytes = text.getBytes( "GBK" );
        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }
        int length = textBytes.length + 11 + 1;
        byte[] command = new byte[ length ];
        command[ 0 ] = 26;
        command[ 1 ] = 84;
        command[ 2 ] = 1;
        command[ 3 ] = ( byte )x;
        command[ 4 ] = ( byte )( x >> 8 );
        command[ 5 ] = ( byte )y;
        command[ 6 ] = ( byte )( y >> 8 );
        command[ 8 ] = 96;
        command[ 7 ] = 0;
        if ( style == 1 )
        {
            command[ 9 ] = 16;
        }
        else
        {
            command[ 9 ] = 0;
        }
        // Each scale code's hex digits mirror the listed value: 2 gives 0x22, 12 gives 0x12, 20
        // gives 0x20, and any other scale gives 0x11.
        if ( scale == 2 )
        {
            command[ 10 ] = 34;
        }
        else if ( scale == 3 )
        {
            command[ 10 ] = 51;
        }
        else if ( scale == 4 )
        {
            command[ 10 ] = 68;
        }
        else if ( scale == 5 )
        {
            command[ 10 ] = 85;
        }
        else if ( scale == 6 )
        {
            command[ 10 ] = 102;
        }
        else if ( scale == 12 )
        {
            command[ 10 ] = 18;
        }
        else if ( scale == 20 )
        {
            command[ 10 ] = 32;
        }
        else
        {
            command[ 10 ] = 17;
        }
        ByteUtils.copy( textBytes, 0, command, 11, textBytes.length );
        command[ length - 1 ] = 0;
        return command;
    }

    /**
     * Returns null unless errorLevel is 1 to 4, moduleSize 2 to 6 and version 0 to 16, or if GBK
     * encoding fails; otherwise it fills barcodeWidth and barcodeCommand and joins them with the
     * text.
     */
    public static byte[] buildBarCodeBody( String text, int moduleSize, int version, int errorLevel )
    {
        byte[] command = null;
        if ( !( errorLevel > 4 || moduleSize < 2 || moduleSize > 6 || errorLevel <= 0 ) && version >= 0 && version <= 16 )
        {
            byte[] textBytes;
            try
            {
                textBytes = text.getBytes( "GBK" );
            }
            catch ( UnsupportedEncodingException e )
            {
                return command;
            }
            PrintCommands.barcodeWidth[ 2 ] = ( byte )moduleSize;
            PrintCommands.barcodeCommand[ 3 ] = ( byte )version;
            PrintCommands.barcodeCommand[ 4 ] = ( byte )errorLevel;
            // Length goes low byte then high byte: 300 text bytes give 44 and 1.
            PrintCommands.barcodeCommand[ 5 ] = ( byte )textBytes.length;
            PrintCommands.barcodeCommand[ 6 ] = ( byte )( textBytes.length >> 8 & 0xFF );
            command = ByteUtils.concat( new byte[][]{ PrintCommands.barcodeWidth, PrintCommands.barcodeCommand,
                    textBytes } );
        }
        return command;
    }

    // Collects a framed response byte by byte; a complete frame sets packetId and payloadLength
    public final void parseByte( byte value )
    {
        // Bytes are skipped until one equals the high byte of syncWord.
        if ( this.parseState == 0 )
        {
            if ( value == ( byte )( this.syncWord >> 8 ) )
            {
                this.buffer[ 0 ] = ( byte )( this.syncWord >> 8 );
                this.parseState = 1;
            }
        }
        else
        {
            // Bytes 8 and 9 can declare more data than 4096 bytes hold; when the count reaches
            // 4096 the byte is dropped and the search starts over.
            if ( this.parseState >= this.bufferSize )
            {
                this.parseState = 0;
            }
            else
            {
                this.buffer[ this.parseState++ ] = value;
            }
            // This makes the second byte match the low byte of syncWord; a mismatching byte resets
            // to state 0 and is not retried as a frame start.
            if ( this.buffer[ 1 ] != ( byte )this.syncWord )
            {
                this.parseState = 0;
            }
            if ( this.parseState >= 12 )
            {
                // 12 header bytes plus the data length stored in bytes 8 and 9
                int frameLength = ( this.buffer[ 8 ] & 0xFF ) + ( ( this.buffer[ 9 ] & 0xFF ) << 8 ) + 12;
                // With bytes 8 = 16 and 9 = 0 the frame completes on the 28th byte; then packetId
                // is bytes 2 and 3 and payloadLength bytes 4 to 7, both low byte first, e.g. 5 and
                // 1 give packetId 261.
                if ( this.parseState >= frameLength )
                {
                    this.packetId = this.buffer[ 2 ] & 0xFF | ( this.buffer[ 3 ] & 0xFF ) << 8;
                    this.payloadLength = this.buffer[ 4 ] & 0xFF | ( this.buffer[ 5 ] & 0xFF ) << 8
                            | ( this.buffer[ 6 ] & 0xFF ) << 16 | ( this.buffer[ 7 ] & 0xFF ) << 24;
                    this.parseState = 0;
                }
            }
        }
    }

}
