// Stand-in for the Gprinter SDK's print service com.gprinter.service.GpPrintService (vendor SDK, no registry serves it).
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;

import java.io.IOException;
import java.util.UUID;

/**
 * Keeps one Bluetooth port per printer id. openPort connects an RFCOMM socket to the printer in
 * the background and broadcasts "action.connect.status" (2 connecting, 3 connected, 5 printer
 * ready, 4 failed, 0 closed) with the printer id; sendEscCommand writes the decoded ESC/POS bytes
 * to the printer's socket.
 */
public class GpPrintService extends Service {

    public static final String CONNECT_STATUS = "connect.status";
    public static final String PRINTER_ID = "printer.id";
    public static final int PORT_BLUETOOTH = 4;
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_VALID_PRINTER = 5;
    static final int MAX_PRINTER_CNT = 20;
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "GpPrintService";

    private final Port[] ports = new Port[MAX_PRINTER_CNT];

    private final GpService.Stub binder = new GpService.Stub() {
        @Override
        public int openPort(int printerId, int portType, String deviceName, int portNumber) {
            return open(printerId, portType, deviceName).ordinal();
        }

        @Override
        public void closePort(int printerId) {
            close(printerId);
        }

        @Override
        public int getPrinterConnectStatus(int printerId) {
            Port port = port(printerId);
            return port == null ? STATE_NONE : port.state;
        }

        @Override
        public int sendEscCommand(int printerId, String b64) {
            return send(printerId, b64).ordinal();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (int i = 0; i < ports.length; i++) {
            close(i);
        }
        super.onDestroy();
    }

    private Port port(int printerId) {
        if (printerId < 0 || printerId >= MAX_PRINTER_CNT) {
            return null;
        }
        return ports[printerId];
    }

    private synchronized GpCom.ERROR_CODE open(final int printerId, int portType, String address) {
        // This stub opens only Bluetooth ports. The SDK's service also opens USB and Ethernet
        // ports, which get INVALID_DEVICE_PARAMETERS here.
        if (printerId < 0 || printerId >= MAX_PRINTER_CNT || portType != PORT_BLUETOOTH) {
            return GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS;
        }
        Port old = ports[printerId];
        if (old != null && old.state != STATE_NONE) {
            return GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return GpCom.ERROR_CODE.BLUETOOTH_IS_NOT_SUPPORT;
        }
        if (!adapter.isEnabled()) {
            return GpCom.ERROR_CODE.OPEN_BLUETOOTH;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return GpCom.ERROR_CODE.INVALID_BLUETOOTH_ADDRESS;
        }
        final Port port = new Port(adapter.getRemoteDevice(address));
        ports[printerId] = port;
        setState(printerId, port, STATE_CONNECTING);
        new Thread("GpPrintService-connect-" + printerId) {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = port.device.createRfcommSocketToServiceRecord(SPP_UUID);
                    port.socket = socket;
                    socket.connect();
                } catch (IOException e) {
                    Log.e(TAG, "connect " + port.device.getAddress() + " failed", e);
                    connected(printerId, port, false);
                    return;
                }
                connected(printerId, port, true);
            }
        }.start();
        return GpCom.ERROR_CODE.SUCCESS;
    }

    private synchronized void connected(int printerId, Port port, boolean ok) {
        if (ports[printerId] != port) {
            // closed while connecting
            port.closeSocket();
            return;
        }
        if (!ok) {
            ports[printerId] = null;
            port.closeSocket();
            port.state = STATE_NONE;
            sendStatus(printerId, STATE_FAILED);
            return;
        }
        setState(printerId, port, STATE_CONNECTED);
        sendStatus(printerId, STATE_VALID_PRINTER);
        watch(printerId, port);
    }

    /** Reads the printer's side of the link; when it ends, the port is closed. */
    private void watch(final int printerId, final Port port) {
        new Thread("GpPrintService-read-" + printerId) {
            @Override
            public void run() {
                BluetoothSocket socket = port.socket;
                try {
                    byte[] buffer = new byte[256];
                    while (socket != null && socket.getInputStream().read(buffer) >= 0) {
                        // status bytes from the printer are not used
                    }
                } catch (IOException e) {
                    Log.i(TAG, "link to " + port.device.getAddress() + " ended: " + e.getMessage());
                }
                synchronized (GpPrintService.this) {
                    if (ports[printerId] == port) {
                        close(printerId);
                    }
                }
            }
        }.start();
    }

    private synchronized void close(int printerId) {
        Port port = port(printerId);
        if (port == null) {
            return;
        }
        ports[printerId] = null;
        port.closeSocket();
        if (port.state != STATE_NONE) {
            setState(printerId, port, STATE_NONE);
        }
    }

    private GpCom.ERROR_CODE send(int printerId, String b64) {
        Port port = port(printerId);
        if (port == null || port.state != STATE_CONNECTED) {
            return GpCom.ERROR_CODE.PORT_IS_NOT_OPEN;
        }
        byte[] data;
        try {
            data = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return GpCom.ERROR_CODE.INVALID_DEVICE_PARAMETERS;
        }
        try {
            port.socket.getOutputStream().write(data);
            port.socket.getOutputStream().flush();
            return GpCom.ERROR_CODE.SUCCESS;
        } catch (IOException e) {
            Log.e(TAG, "write to " + port.device.getAddress() + " failed", e);
            close(printerId);
            return GpCom.ERROR_CODE.PORT_IS_DISCONNECT;
        }
    }

    private void setState(int printerId, Port port, int state) {
        port.state = state;
        sendStatus(printerId, state);
    }

    /** Broadcasts from the main thread, in order, as the connect and read threads report. */
    private void sendStatus(int printerId, int state) {
        final Intent intent = new Intent(GpCom.ACTION_CONNECT_STATUS);
        intent.putExtra(CONNECT_STATUS, state);
        intent.putExtra(PRINTER_ID, printerId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }

    private static final class Port {
        final BluetoothDevice device;
        volatile BluetoothSocket socket;
        volatile int state = STATE_NONE;

        Port(BluetoothDevice device) {
            this.device = device;
        }

        void closeSocket() {
            BluetoothSocket s = socket;
            socket = null;
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed", e);
                }
            }
        }
    }
}
