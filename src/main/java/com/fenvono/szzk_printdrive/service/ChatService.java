/*
 * Keeps one Bluetooth RFCOMM serial link as a small state machine, guarded by the instance lock.
 * connect cancels any current threads, sets CONNECTING and starts a ConnectThread, which opens the
 * socket off the caller's thread. On success, connected() swaps that thread for a ConnectedThread,
 * whose read loop hands each chunk to the handler, FileVerifier and PrinterCommand.received. A
 * failure in any thread goes through lost(), which ignores threads that are no longer current, so
 * an old thread cannot tear down a newer link. write checks the state under the lock but does the
 * socket write outside it.
 */
package com.fenvono.szzk_printdrive.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.fenvono.callback.FileVerifier;
import com.fenvono.commands.PrinterCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The RFCOMM (SPP) link to the C70 printer. Every state change goes to the handler as
 * MESSAGE_STATE_CHANGE with the state in arg1 (0 none, 1 listen, 2 connecting, 3 connected);
 * bytes read from the printer go out as MESSAGE_READ and to FileVerifier's listener.
 */
public class ChatService {

    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "ChatService";

    private final Handler handler;
    /**
     * Read and written only while holding this object's lock, through getState, setState and the
     * guarded block in write.
     */
    private int state = STATE_NONE;
    /**
     * At most one of these two fields is non-null at a time: connected() clears connectThread
     * before it sets connectedThread, and cancelThreads clears both.
     */
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    private ChatService(Context context, Handler handler) {
        this.handler = handler;
    }

    public static ChatService create(Context context, Handler handler) {
        return new ChatService(context, handler);
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void setState(int newState) {
        // A call with the current state posts nothing, so for example calling stop() twice sends a
        // single MESSAGE_STATE_CHANGE.
        if (state == newState) {
            return;
        }
        state = newState;
        handler.obtainMessage(ServiceMessages.MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
    }

    public synchronized void connect(BluetoothDevice device) {
        // Cancelling first closes any earlier attempt's socket; if that thread still reports back,
        // connected() or lost() rejects it because it is no longer connectThread.
        cancelThreads();
        connectThread = new ConnectThread(device);
        // The new thread's calls to connected() or lost() block on this lock until connect
        // returns, so they always come after CONNECTING has been posted.
        setState(STATE_CONNECTING);
        connectThread.start();
    }

    private synchronized void connected(ConnectThread from, BluetoothSocket socket) {
        // A connect that was superseded by a newer connect or by stop() still closes its freshly
        // opened socket here, and the state is left untouched.
        if (connectThread != from) {
            from.cancel();
            return;
        }
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        setState(STATE_CONNECTED);
        connectedThread.start();
    }

    private synchronized void lost(Thread from) {
        // Cancelling a thread closes its socket, which makes its own read or connect fail and call
        // lost() again; this check stops that late call from resetting a newer link to NONE.
        if (from != connectThread && from != connectedThread) {
            return;
        }
        cancelThreads();
        setState(STATE_NONE);
    }

    /** Stops any connect attempt or open link. */
    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    public void close() {
        stop();
    }

    /**
     * Writes to the printer; nothing is sent unless the link is connected.
     *
     * @return whether the bytes were written
     */
    public boolean write(byte[] data) {
        ConnectedThread link;
        // Seeing CONNECTED here means connectedThread is non-null: every cancelThreads call is
        // followed by a state change in the same locked method.
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            link = connectedThread;
        }
        // The write runs outside the service lock, so a blocking socket write does not hold up
        // getState, stop or the reader's lost() call. A link cancelled after this point fails
        // inside link.write and returns false.
        return link.write(data);
    }

    private void cancelThreads() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        /**
         * Volatile because cancel() runs on other threads, which hold the service lock, while
         * run() assigns the field.
         */
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            super("ChatService-connect");
            this.device = device;
        }

        @Override
        public void run() {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // Blocks until the link opens; closing the socket from cancel() makes this throw,
                // which ends in the catch below.
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect " + device.getAddress() + " failed", e);
                cancel();
                lost(this);
                return;
            }
            connected(this, socket);
        }

        void cancel() {
            closeQuietly(socket);
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        /**
         * Fetched on the first write and reused; only touched inside the synchronized write.
         */
        private OutputStream out;

        ConnectedThread(BluetoothSocket socket) {
            super("ChatService-connected");
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // The same array goes to three consumers while buffer is refilled by the next
                    // read, so each chunk gets its own copy of exactly n bytes.
                    byte[] data = Arrays.copyOf(buffer, n);
                    handler.obtainMessage(ServiceMessages.MESSAGE_READ, n, -1, data).sendToTarget();
                    FileVerifier.onData(data);
                    PrinterCommand.received(data);
                }
            } catch (IOException e) {
                Log.i(TAG, "link closed: " + e.getMessage());
            }
            // Reached both when the stream ends and when a read throws; the call is ignored if
            // this thread was already cancelled or replaced.
            lost(this);
        }

        /**
         * Synchronized on the thread so that two callers' write-and-flush pairs never interleave
         * on the stream.
         */
        synchronized boolean write(byte[] data) {
            try {
                if (out == null) {
                    out = socket.getOutputStream();
                }
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
                // Closing the socket also ends the read loop; whichever lost() call comes first
                // cleans up, and the other is ignored.
                cancel();
                lost(this);
                return false;
            }
        }

        void cancel() {
            closeQuietly(socket);
        }
    }

    private static void closeQuietly(BluetoothSocket socket) {
        // The null check covers a ConnectThread cancelled before createRfcommSocketToServiceRecord
        // assigned its socket; close errors are only logged, so cancel never throws.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
