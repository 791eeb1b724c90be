/*
 * Talks to a colloidal-gold reader over Bluetooth with bracketed ASCII requests, each answered by
 * one reply ending in '>'. Every call goes through request, which writes the command on the shared
 * XinWangConnectedThread and polls its flag. device_working checks readiness, qualitative_check
 * sends the item code and channel list and parses one integer per channel, and close stops the
 * thread. Each request resets the thread's shared flag and position, so calls must run one at a
 * time.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MZ3100 colloidal-gold reader (XinWang). Its protocol is in no file; this takes the plainest one
 * XinWangConnectedThread implies: ASCII messages in angle brackets, a reply ending in '>'.
 * "<STATUS>" → "<OK>" when the reader is ready; "<TEST,itemCode,ch1,ch2...>" → "<r1,r2...>", one
 * value per channel read: -1 阴性, -2 疑似阳性, -3 阳性.
 */
public class XinWangDevice {

    private XinWangConnectedThread connectedThread;
    private String itemCode;
    private List<Integer> channels;

    public XinWangDevice(BluetoothSocket socket, String itemCode, List<Integer> channels) {
        this.itemCode = itemCode;
        this.channels = channels;
        connectedThread = new XinWangConnectedThread(socket);
        connectedThread.start();
    }

    public boolean device_working() {
        return "<OK>".equals(request("<STATUS>"));
    }

    /**
     * @return one value per channel, null when the reader does not answer or answers otherwise
     */
    public List<Integer> qualitative_check() {
        // For itemCode "P1" and channels [1, 3], the command is "<TEST,P1,1,3>".
        StringBuilder cmd = new StringBuilder("<TEST,").append(itemCode);
        for (Integer channel : channels) {
            cmd.append(',').append(channel);
        }
        String reply = request(cmd.append('>').toString());
        if (reply == null)
            return null;
        try {
            List<Integer> results = new ArrayList<Integer>();
            // The first and last characters (the brackets) are dropped and the rest is split on
            // commas, so "<-1,-3>" gives [-1, -3]. A non-integer value, or a count that does not
            // match the channels sent, gives null.
            for (String value : reply.substring(1, reply.length() - 1).split(",")) {
                results.add(Integer.parseInt(value.trim()));
            }
            return results.size() == channels.size() ? results : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends cmd and waits up to 10 s for the reply; null on timeout.
     */
    private String request(String cmd) {
        // The flag and position are cleared before writing, so only a reply that arrives after
        // this command ends the wait.
        connectedThread.setNew_flag(false);
        connectedThread.setCur_pos(0);
        connectedThread.write(cmd.getBytes());
        long begin_time = System.currentTimeMillis();
        while (!connectedThread.isNew_flag()) {
            if (begin_time + 10000 < System.currentTimeMillis())
                return null;
            try { Thread.sleep(100); } catch (Exception e) { }
        }
        // Only the reported message length is copied, so older bytes left in the buffer are
        // ignored; the platform default charset decodes it.
        byte[] message = Arrays.copyOfRange(connectedThread.getResult_buffer(), 0, connectedThread.getMessage_len());
        return new String(message).trim();
    }

    public void close() {
        connectedThread.setRun(false);
    }
}
