/*
 * Keeps one static listener that ChatService's read thread feeds with every chunk of printer
 * bytes, and runs a framed link test through ProtocolTransport.
 */
package com.fenvono.callback;

import com.fenvono.commands.ProtocolTransport;
import com.fenvono.protocol.DataListener;

/**
 * Hands the bytes read from the printer link to the one registered listener, and checks that a
 * device answers the link test.
 */
public final class FileVerifier {

    /**
     * Only one listener is held; setting a new one replaces the old.
     */
    private static DataListener dataListener;

    public static void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    public static void release() {
        dataListener = null;
    }

    public static void onData(byte[] data) {
        // Read once into a local so the null check and the call use the same reference even if
        // release() runs in between.
        DataListener listener = dataListener;
        if (listener != null) {
            listener.onData(data);
        }
    }

    /** The "DEVICE??" link test (command 0x20) on the open link; deviceId names the device tested. */
    public static boolean verify(String deviceId) {
        byte[] test = "DEVICE??".getBytes();
        // A null deviceId returns false before anything is sent; the reply of up to 512 bytes is
        // discarded, and only sendPacket's success counts.
        return deviceId != null && ProtocolTransport.sendPacket(0x20, 0, test.length, test, new int[1], new byte[512], 1000);
    }
}
