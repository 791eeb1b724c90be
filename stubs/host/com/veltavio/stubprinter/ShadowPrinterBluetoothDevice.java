// Stand-in for a Bluetooth printer's RFCOMM link: Robolectric's BluetoothDevice shadow, giving each printer stand-in its own socket.
package com.veltavio.stubprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import com.veltavio.stubhost.ShadowInstrumentDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * A device paired as a StandInPrinter gets a new socket per connect, wired to that printer; any
 * other device is left to the instrument stand-ins' shadow (and then to Robolectric's one shared
 * socket), so one shadow serves both.
 */
@Implements(BluetoothDevice.class)
public class ShadowPrinterBluetoothDevice extends ShadowInstrumentDevice {

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInPrinter printer = StandInPrinter.at(device.getAddress());
        if (printer == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        // The uuid is not read here; Android's BluetoothDevice uses it to find the service's
        // channel for the socket.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        printer.attach(socket);
        return socket;
    }
}
