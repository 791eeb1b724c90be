// Stand-in for a Bluetooth receipt/label printer (Gprinter or C70): keeps the ESC/POS bytes it is sent and reads back its printout.
package com.veltavio.stubprinter;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.gprinter.service.GpPrintService;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * A paired printer on the host's Bluetooth adapter. What the app writes to its socket is kept;
 * printout() reads it back as the printed text lines and the codes (QR/barcode) on the paper.
 * Turning it off drops its links and refuses new ones.
 */
public class StandInPrinter {

    private static final Map<String, StandInPrinter> printers = new ConcurrentHashMap<String, StandInPrinter>();
    private static final Charset GBK = Charset.forName("GBK");

    private final String name;
    private final String address;
    private final BluetoothDevice device;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<PipedOutputStream> links = new ArrayList<PipedOutputStream>();
    private volatile boolean on = true;
    private int connects;

    private StandInPrinter(String name, String address) {
        this.name = name;
        this.address = address;
        this.device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
    }

    /** Pairs a printer with the (enabled) host adapter. */
    public static StandInPrinter pair(String name, String address) {
        StandInPrinter printer = new StandInPrinter(name, address);
        printers.put(address, printer);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>();
        for (BluetoothDevice d : adapter.getBondedDevices()) {
            if (!d.getAddress().equals(address)) {
                bonded.add(d);
            }
        }
        bonded.add(printer.device);
        shadowOf(adapter).setBondedDevices(bonded);
        return printer;
    }

    /** The host of the start command: the print service reachable, a Gprinter and a C70 paired. */
    public static void plugIn(Application app) {
        plugPrintService(app);
        pair("Gprinter-01", "00:11:22:33:44:01");
        pair("C70-01", "00:11:22:33:44:70");
    }

    /**
     * Starts the app's print service (GpPrintService) and lets the app's binds reach it: Robolectric
     * connects a bind only to a binder registered for its intent. The app binds it by class, with
     * its application id as package.
     */
    public static ServiceController<GpPrintService> plugPrintService(Application app) {
        ServiceController<GpPrintService> service = Robolectric.buildService(GpPrintService.class).create();
        ComponentName component = new ComponentName(app, GpPrintService.class);
        for (String pkg : new String[]{"com.veltavio.xinwang", app.getPackageName()}) {
            Intent intent = new Intent(app, GpPrintService.class);
            intent.setPackage(pkg);
            IBinder binder = service.get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
        }
        return service;
    }

    static StandInPrinter at(String address) {
        return printers.get(address);
    }

    /** Forgets every printer (between runs). */
    public static void reset() {
        printers.clear();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Times the app opened a link to it. */
    public synchronized int getConnects() {
        return connects;
    }

    /** Wires a new socket of the app to this printer. */
    synchronized void attach(final BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        if (!on) {
            // Robolectric's socket fails its connect only once closed
            shadow.setConnectException(new IOException(name + " is off"));
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return;
        }
        connects++;
        links.add(shadow.getInputStreamFeeder());
        shadow.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!on || !socket.isConnected()) {
                    throw new IOException("link to " + name + " is down");
                }
                synchronized (received) {
                    received.write(b, off, len);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Off: open links end (the app's readers see the end of stream) and connects fail. */
    public synchronized void turnOff() {
        on = false;
        for (PipedOutputStream link : links) {
            try {
                // Closing the feeder makes the app's read return -1, whereas Android's own
                // BluetoothSocket throws an IOException when the remote side drops the link.
                link.close();
            } catch (IOException ignored) {
            }
        }
        links.clear();
    }

    public synchronized void turnOn() {
        on = true;
    }

    /** Every byte received so far. */
    public byte[] bytes() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    public void clear() {
        synchronized (received) {
            received.reset();
        }
    }

    public Printout printout() {
        return new Printout(bytes());
    }

    /** The paper: text lines (GBK), and the payloads of the QR/barcodes printed on it. */
    public static class Printout {
        public final List<String> lines = new ArrayList<String>();
        public final List<String> codes = new ArrayList<String>();

        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private final ByteArrayOutputStream raster = new ByteArrayOutputStream();
        private int rasterBytesPerRow;
        private int rasterRows;

        Printout(byte[] d) {
            int i = 0;
            while (i < d.length) {
                int b = d[i] & 0xFF;
                if (b == 0x1B && i + 1 < d.length) {
                    int c = d[i + 1];
                    if (c == '@') {
                        i += 2;
                    } else if (c == '$') {
                        i += 4;
                    } else if (c == 'd') {
                        endLine();
                        i += 3;
                    } else {
                        i += 3; // ESC a n, ESC ! n, ESC 3 n ...
                    }
                } else if (b == 0x1D && i + 1 < d.length) {
                    int c = d[i + 1];
                    if (c == 'v') {
                        int bytesPerRow = u16(d, i + 4);
                        int rows = u16(d, i + 6);
                        addRaster(d, i + 8, bytesPerRow, rows);
                        i += 8 + bytesPerRow * rows;
                    } else if (c == 'k' && d[i + 2] == 'a') {
                        endRaster();
                        int n = u16(d, i + 5);
                        codes.add(new String(d, i + 7, n, GBK));
                        i += 7 + n;
                    } else if (c == 'k') {
                        endRaster();
                        // Only the GS k form where the byte after m gives the data length is read;
                        // the ESC/POS form with m from 0 to 6 ends its data with a NUL instead and
                        // is not parsed that way here.
                        int n = d[i + 3] & 0xFF;
                        codes.add(new String(d, i + 4, n, GBK));
                        i += 4 + n;
                    } else {
                        i += 3; // GS ! n, GS w n, GS h n, GS H n, GS f n, GS V m
                    }
                } else if (b == 0x10) {
                    i += 3; // DLE EOT n
                } else if (b == 0x0A) {
                    endLine();
                    i++;
                } else if (b == 0x0D || b < 0x20) {
                    i++;
                } else {
                    endRaster();
                    line.write(b);
                    i++;
                }
            }
            endLine();
            endRaster();
        }

        private static int u16(byte[] d, int at) {
            return (d[at] & 0xFF) | (d[at + 1] & 0xFF) << 8;
        }

        private void endLine() {
            if (line.size() > 0) {
                lines.add(new String(line.toByteArray(), GBK));
                line.reset();
            }
        }

        private void addRaster(byte[] d, int at, int bytesPerRow, int rows) {
            endLine();
            if (rasterRows > 0 && bytesPerRow != rasterBytesPerRow) {
                endRaster();
            }
            rasterBytesPerRow = bytesPerRow;
            rasterRows += rows;
            raster.write(d, at, Math.min(bytesPerRow * rows, d.length - at));
        }

        /** A finished image: the QR on it, if any, is read like a scanner would. */
        private void endRaster() {
            if (rasterRows == 0) {
                return;
            }
            byte[] bits = raster.toByteArray();
            int margin = 16;
            int width = rasterBytesPerRow * 8 + 2 * margin;
            int height = rasterRows + 2 * margin;
            int[] pixels = new int[width * height];
            java.util.Arrays.fill(pixels, 0xFFFFFFFF);
            for (int y = 0; y < rasterRows; y++) {
                for (int x = 0; x < rasterBytesPerRow * 8; x++) {
                    int index = y * rasterBytesPerRow + x / 8;
                    if (index < bits.length && (bits[index] & (0x80 >> (x % 8))) != 0) {
                        pixels[(y + margin) * width + x + margin] = 0xFF000000;
                    }
                }
            }
            raster.reset();
            rasterRows = 0;
            try {
                Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                codes.add(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                        new RGBLuminanceSource(width, height, pixels))), hints).getText());
            } catch (Exception notACode) {
                // a picture without a readable QR code
            }
        }

        public String text() {
            StringBuilder sb = new StringBuilder();
            for (String l : lines) {
                sb.append(l).append('\n');
            }
            return sb.toString();
        }
    }
}
