/*
 * run does all of the work on this thread. It stops discovery, opens an RFCOMM socket to the
 * stored address and blocks in connect(). The volatile report flag is the only state shared with
 * callers. A call to stop(false) from another thread is seen after connect() returns and again
 * before the broadcast, which makes the attempt end silently.
 */
package com.veltavio.fastcheck.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.fastcheck.printer.ConnectBTDevice;

import java.util.UUID;

/**
 * Connects the instrument at the device's address over RFCOMM (SPP), hands the socket to
 * AppContext.setBluetoothSocket and broadcasts BLUETOOTH_CONNECT_STATUS with "status" 1
 * (connected) or 0 (failed).
 */
public class BluetoothConnectThread extends Thread {
    public static final String BLUETOOTH_CONNECT_STATUS = "com.veltavio.fastcheck.BLUETOOTH_CONNECT_STATUS";
    /**
     * The well-known Serial Port Profile service UUID, which serial instruments expose for RFCOMM.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ConnectBTDevice device;
    private volatile boolean report = true;
    private BluetoothSocket socket;

    public BluetoothConnectThread(ConnectBTDevice device) {
        this.device = device;
    }

    @Override
    public void run() {
        // Stays 0 if any step throws, such as a missing adapter or a failed connect(), so the
        // broadcast then reports failure.
        int status = 0;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Discovery that is still running slows down or disturbs a connect, so it is cancelled
            // first.
            adapter.cancelDiscovery();
            socket = adapter.getRemoteDevice(device.getAddress()).createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            // stop(false) arrived while connect() was blocking. The socket is closed instead of
            // being handed to AppContext, and nothing is broadcast.
            if (!report) {
                socket.close();
                return;
            }
            AppContext.setBluetoothSocket(socket);
            status = 1;
            // a saved device (the device list) keeps its state
            if (device.getId() != 0) {
                device.setStatus(BtDeviceManage.DEVICE_CONNECTED);
                BtDeviceManage.updateConnectBTDevice(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked again because stop(false) may also come after connect() has thrown.
        if (report) {
            Intent intent = new Intent(BLUETOOTH_CONNECT_STATUS);
            intent.putExtra("status", status);
            AppContext.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Ends the attempt: with report false nothing is broadcast and a socket still connecting is
     * closed once it connects.
     */
    public void stop(boolean report) {
        this.report = report;
    }
}
