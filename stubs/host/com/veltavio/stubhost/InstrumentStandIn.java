// Stands in for the Bluetooth test instruments (MZ-2200/2800/5100, HuiKang 3100, MZ3100 colloidal-gold reader, ATP meter) on their SPP link.
package com.veltavio.stubhost;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * One instrument at a Bluetooth address. A5 frames "A5 00 00 03 01 01 P X": P=00 reads the
 * channels (reply: A5 00 00 13 01 01 00, each channel's AD big-endian, XOR of bytes 1..n-2),
 * P=01..08 turns the filter, P=09 opens or closes the plate door. ASCII "<STATUS>", "<TEST,code,ch..>"
 * and "<ATP>" are answered "<OK>", "<r,..>" and "<result,min,max>". The run sets the AD values
 * (setChannels, or setReaction for a begin and an end reading) and the reader's answers.
 */
public class InstrumentStandIn {
    private static final Map<String, InstrumentStandIn> instruments = new HashMap<>();

    private final int channelCount;
    private int[] channels;
    private int[] reactionEnd;
    private int beginReadsLeft;
    private int replyLength = -1;
    private int reads;
    private int filter = -1;
    private boolean doorOpen;
    private String goldResults = "-1";
    private String atp = "100,50,200";

    private InstrumentStandIn(int channelCount) {
        this.channelCount = channelCount;
        this.channels = new int[channelCount];
    }

    /**
     * Puts an instrument at address, bonded to the default adapter under name, its channels at 4112.
     */
    public static synchronized InstrumentStandIn add(String address, String name, int channelCount) {
        InstrumentStandIn instrument = new InstrumentStandIn(channelCount);
        java.util.Arrays.fill(instrument.channels, 4112);
        instruments.put(address, instrument);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return instrument;
    }

    static synchronized InstrumentStandIn at(String address) {
        return instruments.get(address);
    }

    public static synchronized void reset() {
        instruments.clear();
    }

    /** The AD value of every channel from now on. */
    public synchronized void setChannels(int... ad) {
        channels = ad.clone();
        reactionEnd = null;
    }

    /** The next measurement (5 reads) gets begin, every later one end. */
    public synchronized void setReaction(int[] begin, int[] end) {
        channels = begin.clone();
        reactionEnd = end.clone();
        beginReadsLeft = 5;
    }

    /** Cuts each read reply to n bytes (0: no reply); -1 answers in full. */
    public synchronized void setReplyLength(int n) {
        replyLength = n;
    }

    public synchronized void setGoldResults(String results) {
        goldResults = results;
    }

    public synchronized void setAtp(int result, int min, int max) {
        atp = result + "," + min + "," + max;
    }

    public synchronized int getReads() {
        return reads;
    }

    public synchronized int getFilter() {
        return filter;
    }

    public synchronized boolean isDoorOpen() {
        return doorOpen;
    }

    Link open() {
        return new Link();
    }

    private synchronized byte[] answerFrame(byte[] frame) {
        int p = frame[6] & 0xff;
        if (p >= 1 && p <= 8) {
            filter = p - 1;
            return new byte[0];
        }
        if (p == 9) {
            doorOpen = !doorOpen;
            return new byte[0];
        }
        reads++;
        byte[] reply = new byte[7 + channelCount * 2 + 1];
        byte[] head = {(byte) 0xA5, 0, 0, 0x13, 1, 1, 0};
        System.arraycopy(head, 0, reply, 0, 7);
        for (int i = 0; i < channelCount; i++) {
            reply[7 + i * 2] = (byte) (channels[i] >> 8);
            reply[8 + i * 2] = (byte) channels[i];
        }
        byte x = 0;
        for (int i = 1; i < reply.length - 1; i++) x ^= reply[i];
        reply[reply.length - 1] = x;
        if (reactionEnd != null && --beginReadsLeft == 0) {
            channels = reactionEnd;
            reactionEnd = null;
        }
        return replyLength < 0 ? reply : java.util.Arrays.copyOf(reply, Math.min(replyLength, reply.length));
    }

    private synchronized byte[] answerText(String command) {
        if (command.equals("<STATUS>")) return "<OK>".getBytes();
        if (command.startsWith("<TEST,")) return ("<" + goldResults + ">").getBytes();
        if (command.equals("<ATP>")) return ("<" + atp + ">").getBytes();
        return new byte[0];
    }

    /** The instrument's end of one RFCOMM link: what the app writes is answered at once. */
    class Link {
        private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        private final ByteArrayOutputStream command = new ByteArrayOutputStream();
        private boolean closed;

        /**
         * available() is not overridden, so it always gives 0, whereas the input stream of
         * Android's BluetoothSocket reports the bytes waiting to be read; code that polls
         * available() before reading never sees a reply here.
         */
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Link.this) {
                    while (replies.isEmpty()) {
                        if (closed) throw new IOException("bt socket closed");
                        try {
                            Link.this.wait();
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    byte[] reply = replies.poll();
                    int n = Math.min(len, reply.length);
                    System.arraycopy(reply, 0, b, off, n);
                    if (n < reply.length) replies.addFirst(java.util.Arrays.copyOfRange(reply, n, reply.length));
                    return n;
                }
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                b &= 0xff;
                synchronized (Link.this) {
                    if (closed) throw new IOException("bt socket closed");
                    if (command.size() == 0 && b != 0xA5 && b != '<') return;
                    command.write(b);
                    byte[] c = command.toByteArray();
                    byte[] reply = null;
                    if ((c[0] & 0xff) == 0xA5 && c.length == 8) {
                        reply = answerFrame(c);
                    } else if (c[0] == '<' && b == '>') {
                        reply = answerText(new String(c));
                    }
                    if (reply != null) {
                        command.reset();
                        if (reply.length > 0) replies.add(reply);
                        Link.this.notifyAll();
                    }
                }
            }
        };

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }
}
