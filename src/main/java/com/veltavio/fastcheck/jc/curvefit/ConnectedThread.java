package com.veltavio.fastcheck.jc.curvefit;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Background reader for one Bluetooth socket. Incoming bytes are appended to a static buffer that
 * every instance shares, and new_flag goes up once exactly message_len bytes have arrived.
 */
public class ConnectedThread extends Thread {
    protected final BluetoothSocket mmSocket;
    protected InputStream mmInStream = null;
    protected OutputStream mmOutStream = null;
    /**
     * Static, so two live threads write into the same 1024 bytes and the same cur_pos.
     */
    protected static byte[] result_buffer = new byte[1024];
    protected static volatile int cur_pos;
    protected int message_len;
    boolean is_run = true;
    public static volatile boolean new_flag = false;
    //记录新数据有效;

    public ConnectedThread(BluetoothSocket socket, int message_len) {
        mmSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;
        this.message_len = message_len;
        // Get the input and output streams, using temp objects
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
            this.mmInStream = tmpIn;
            this.mmOutStream = tmpOut;
        } catch (Exception e) {
        }
    }

    public void setRun(boolean run) {
        is_run = run;
    }

    public int getCur_pos() {
        return cur_pos;
    }

    public byte[] getResult_buffer() {
        return result_buffer;
    }

    public void setCur_pos(int cur_pos) {
        ConnectedThread.cur_pos = cur_pos;
    }

    public boolean isNew_flag() {
        return new_flag;
    }

    public void setNew_flag(boolean new_flag) {
        ConnectedThread.new_flag = new_flag;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];  // buffer store for the stream
        int bytes; // bytes returned from read()
        // Keep listening to the InputStream until an exception occurs
        while (is_run) {
            try {
                // Read from the InputStream
                bytes = mmInStream.read(buffer, 0, Math.min(buffer.length, message_len - cur_pos));
                // Append the obtained bytes to the shared result buffer
                for (int i = 0; i < bytes; i++) {
                    // The read is capped at the bytes still missing from the message, so
                    // cur_pos plus bytes never passes message_len.
                    result_buffer[cur_pos + i] = buffer[i];
                }
                cur_pos += bytes;
                // Only an exact match counts as a message. The capped read cannot jump past
                // message_len; extra bytes stay in the stream for the next message.
                if (cur_pos == message_len) {
                    setNew_flag(true);
                    // The position is reset right after the flag goes up, so a reader copying the
                    // buffer can race with the next incoming bytes.
                    cur_pos = 0;// 这句放这里可能会出现不可预知的问题;
                }

            } catch (Exception e) {
                //展示一下错误;
                e.printStackTrace();
                // Any read failure, including read returning -1 at end of stream, ends the thread
                // for good. A later setRun(true) does not restart it.
                break;
            }
        }
    }

    /* Sends data to the remote device */
    public void write(byte[] bytes) {
        try {
            mmOutStream.write(bytes);
        } catch (Exception e) {
        }
    }

    /* Shuts down the connection */
    public void cancel() {
        try {
            mmSocket.close();
        } catch (Exception e) {
        }
    }
}
