/*
 * Drives BluetoothFactory against a paired test printer and checks what reaches the printer and
 * which connection states the factory reports. Each CONNECT_STATE message's "state" string is
 * recorded by a main-looper handler. waitFor pumps that looper until the expected number of states
 * arrives. tearDown closes the factory and resets the printer registry, so no link or printout
 * carries over into the next test.
 */
package com.fenvono.szzk_printdrive;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.veltavio.stubprinter.StandInPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The C70 path: connect, print a label's QR and lines, lose the printer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothFactoryTest {

    private final List<String> states = new ArrayList<String>();

    private final Handler callback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only CONNECT_STATE messages are kept. The tests expect a successful connect to
            // report "1" alone and a lost printer to report "0".
            if (msg.what == BluetoothFactory.CONNECT_STATE) {
                states.add(msg.getData().getString("state"));
            }
        }
    };

    @After
    public void tearDown() {
        // The factory is fetched again with the same callback just to close it; reset() then
        // clears the paired printers.
        BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), callback).closebt();
        StandInPrinter.reset();
    }

    private void waitFor(List<String> list, int size) throws InterruptedException {
        // Gives up after 200 rounds of 10 ms and returns without failing; a state that never
        // arrives then shows up in the assertion that follows.
        for (int i = 0; i < 200 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void labelReachesTheC70AndADropIsReported() throws Exception {
        StandInPrinter c70 = StandInPrinter.pair("C70-0001", "00:11:22:33:44:70");
        BluetoothFactory btf = BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), callback);
        // a screen taking the factory without a handler keeps the callback of the one that has it
        BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), null);

        btf.connectbt(c70.getAddress());
        waitFor(states, 1);
        // Exactly one state is expected before printing, so no separate connecting state may be
        // reported.
        assertEquals(Arrays.asList("1"), states);
        assertTrue(btf.is_connectbt());

        btf.printQR("CY20240001", 6, 0, 4);
        btf.printText("样品编码:CY20240001", "1", "1", 10);
        btf.printText("样品名称:白菜", "1", "1", 10);
        StandInPrinter.Printout out = c70.printout();
        // codes holds each printed QR content and lines each text line, in the order they were
        // sent.
        assertEquals(Arrays.asList("CY20240001"), out.codes);
        assertEquals(Arrays.asList("样品编码:CY20240001", "样品名称:白菜"), out.lines);

        // Switching the printer off must end the link on its own, with no call from the test, and
        // surface as "0".
        c70.turnOff();
        waitFor(states, 2);
        assertEquals(Arrays.asList("1", "0"), states);
        assertFalse(btf.is_connectbt());
    }

    @Test
    public void aBarcodeAndEachAlignmentReachTheC70() throws Exception {
        StandInPrinter c70 = StandInPrinter.pair("C70-0001", "00:11:22:33:44:70");
        BluetoothFactory btf = BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), callback);
        btf.connectbt(c70.getAddress());
        waitFor(states, 1);

        BluetoothFactory.printBarcode("SY20240005", 73, 2, 80, 2);
        assertEquals(Arrays.asList("SY20240005"), c70.printout().codes);
        // Cleared so that the byte check below sees only the alignment commands.
        c70.clear();
        BluetoothFactory.Align_Type("2");
        BluetoothFactory.Align_Type("3");
        BluetoothFactory.Align_Type("1");
        // Align_Type("n") sends ESC a with n minus one: here "2" gives 1, "3" gives 2 and "1"
        // gives 0.
        assertArrayEquals(new byte[]{0x1b, 0x61, 1, 0x1b, 0x61, 2, 0x1b, 0x61, 0}, c70.bytes());
    }
}
