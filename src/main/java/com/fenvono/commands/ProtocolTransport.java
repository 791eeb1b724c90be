/*
 * Builds a framed request and writes it through PrinterCommand. Reply bytes from the shared input
 * queue then go into a PrinterCommands parser until a complete frame for the same command arrives
 * or the timeout ends.
 */
package com.fenvono.commands;

import com.fenvono.protocol.PrinterCommands;
import com.fenvono.szzk_printdrive.util.ByteUtils;

/**
 * Framed requests to the printer: a 12-byte header (sync 03 FE, command, address, payload
 * length, two zero bytes) and the payload; the reply is a frame of the same layout.
 */
public final class ProtocolTransport {

    public static boolean sendPacket(int command, int address, int length, byte[] data, int[] recvLen,
                                     byte[] recvData, int timeout) {
        // Fields are low byte first: command and length take two bytes, address four; command 0x20
        // with length 8 gives 20 00 and 08 00.
        byte[] header = {0x03, (byte) 0xFE, (byte) command, (byte) (command >> 8),
                (byte) address, (byte) (address >> 8), (byte) (address >> 16), (byte) (address >> 24),
                (byte) length, (byte) (length >> 8), 0, 0};
        // The payload is always exactly length bytes: short or null data is zero-padded, long data
        // is cut.
        byte[] payload = new byte[length];
        if (data != null) {
            ByteUtils.copy(data, 0, payload, 0, Math.min(length, data.length));
        }
        PrinterCommand.clearInput();
        if (!PrinterCommand.writeRaw(ByteUtils.concat(new byte[][]{header, payload}))) {
            return false;
        }
        PrinterCommands parser = new PrinterCommands(4096);
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            int b = PrinterCommand.readByte(end - System.currentTimeMillis());
            // Nothing arriving within the remaining time fails the request.
            if (b < 0) {
                return false;
            }
            parser.parseByte((byte) b);
            // parseState 0 with a matching packetId marks a finished reply; frames for other
            // commands are skipped and reading goes on.
            if (parser.parseState == 0 && parser.packetId == command) {
                // The reply length comes from header bytes 8 and 9, low first, and is capped at
                // recvData's size; the payload starts at offset 12.
                int n = (parser.buffer[8] & 0xFF) + ((parser.buffer[9] & 0xFF) << 8);
                n = Math.min(n, recvData.length);
                ByteUtils.copy(parser.buffer, 12, recvData, 0, n);
                recvLen[0] = n;
                return true;
            }
        }
        return false;
    }
}
