// Stands in for the streams of a BluetoothSocket linked to an instrument stand-in; other sockets keep Robolectric's pipes.
package com.veltavio.stubhost;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowInstrumentSocket extends ShadowBluetoothSocket {
    private InstrumentStandIn.Link link;

    void plug(InstrumentStandIn.Link link) {
        this.link = link;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link != null ? link.in : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link != null ? link.out : super.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        if (link != null) link.close();
    }
}
