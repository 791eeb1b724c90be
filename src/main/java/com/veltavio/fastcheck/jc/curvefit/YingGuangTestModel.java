/*
 * Reads one ATP measurement from a fluorescence meter over Bluetooth, using the same bracketed
 * request and reply handling on XinWangConnectedThread as XinWangDevice. device_check writes the
 * request, polls for up to ten seconds, and splits the reply into three strings. close stops and
 * cancels the reader thread, so the instance is not used again afterwards.
 */
package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * ATP fluorescence meter (YingGuang). Its protocol is in no file; this takes the plainest one its
 * sibling XinWangDevice uses: "<ATP>" → "<result,min,max>" (integers, '>'-terminated).
 */
public class YingGuangTestModel {

    private XinWangConnectedThread connectedThread;

    public YingGuangTestModel(BluetoothSocket socket) {
        connectedThread = new XinWangConnectedThread(socket);
        connectedThread.start();
    }

    /**
     * @return "result", "max", "min"; null when the meter does not answer within 10 s or answers
     * otherwise
     */
    public Map<String, Object> device_check() {
        // The flag and position are reset first, so a stale reply cannot satisfy the wait.
        connectedThread.setNew_flag(false);
        connectedThread.setCur_pos(0);
        connectedThread.write("<ATP>".getBytes());
        long begin_time = System.currentTimeMillis();
        while (!connectedThread.isNew_flag()) {
            if (begin_time + 10000 < System.currentTimeMillis())
                return null;
            try { Thread.sleep(100); } catch (Exception e) { }
        }
        String reply = new String(Arrays.copyOfRange(connectedThread.getResult_buffer(), 0, connectedThread.getMessage_len())).trim();
        // The reply order is result, min, max, and the values are stored as trimmed strings, not
        // numbers: "<120,100,150>" maps result to "120", min to "100" and max to "150".
        String[] values = reply.substring(1, reply.length() - 1).split(",");
        if (values.length != 3)
            return null;
        Map<String, Object> results = new HashMap<String, Object>();
        results.put("result", values[0].trim());
        results.put("min", values[1].trim());
        results.put("max", values[2].trim());
        return results;
    }

    /**
     * Stops the reader and closes the link; a new connection gets a new model.
     */
    public void close() {
        connectedThread.setRun(false);
        connectedThread.cancel();
    }
}
