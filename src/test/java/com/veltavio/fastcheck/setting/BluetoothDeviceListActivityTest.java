package com.veltavio.fastcheck.setting;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvono.szzk_printdrive.BluetoothFactory;
import com.fenvono.szzk_printdrive.service.ChatService;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.printer.BtDeviceManage;
import com.veltavio.stubprinter.StandInPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings → 蓝牙设备: the paired devices, their type, connecting and disconnecting printers. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListActivityTest {

    private static final String GP = "00:11:22:33:44:01";
    private static final String C70 = "00:11:22:33:44:70";
    private BluetoothDeviceListActivity activity;

    @After
    public void tearDown() {
        BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), null).closebt();
        StandInPrinter.reset();
    }

    /**
     * Polls up to 300 times, 10 ms apart, so about 3 s, idling the main looper each round so
     * callbacks posted from connection threads run. A last idle and assert make a timeout fail the
     * test.
     */
    private void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private View row(String name) {
        ListView list = (ListView) activity.findViewById(R.id.lvPairedDevices);
        // Forces the ListView to build its child rows, which it would not otherwise do in this
        // test environment; rows are then matched by their displayed name.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.deviceName)).getText())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private TextView button(String name) {
        return (TextView) row(name).findViewById(R.id.deviceConnect);
    }

    /**
     * Reads the status from the device record for the given address, so the wait ends when the
     * record reaches the wanted status.
     */
    private Callable<Boolean> status(final String mac, final int status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return BtDeviceManage.getDevice(mac).getStatus() == status;
            }
        };
    }

    @Test
    public void printersAreTypedConnectedOneAtATimeAndDisconnected() throws Exception {
        StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        StandInPrinter c70 = StandInPrinter.pair("C70-01", C70);
        StandInPrinter.plugPrintService(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the ATP type, then back to 蓝牙打印机, through the type dialog
        row("C70-01").findViewById(R.id.deviceType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the type dialog sets device type 2 with its label, and item 0 sets it back to
        // type 1.
        pick(1);
        assertEquals(2, BtDeviceManage.getDevice(C70).getDeviceType());
        assertEquals("ATP检测仪", ((TextView) row("C70-01").findViewById(R.id.deviceType)).getText().toString());
        row("C70-01").findViewById(R.id.deviceType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(0);
        assertEquals(1, BtDeviceManage.getDevice(C70).getDeviceType());
        assertEquals("蓝牙打印机", ((TextView) row("C70-01").findViewById(R.id.deviceType)).getText().toString());

        // the Gprinter through the print service
        button("Gprinter-01").performClick();
        waitUntil(status(GP, 1));
        // The print-service printer records print device type 2, while the one linked directly
        // records 1.
        assertEquals(2, BtDeviceManage.getDevice(GP).getPrintDeviceType());
        assertEquals("断开", button("Gprinter-01").getText().toString());

        // the C70 through its own link; the Gprinter's port is closed first
        button("C70-01").performClick();
        waitUntil(status(C70, 1));
        assertEquals(1, BtDeviceManage.getDevice(C70).getPrintDeviceType());
        assertEquals(0, BtDeviceManage.getDevice(GP).getStatus());
        assertEquals("连接", button("Gprinter-01").getText().toString());
        assertTrue(BluetoothFactory.getBluetoothFactory(activity, null).is_connectbt());
        assertEquals(1, gprinter.getConnects());
        assertEquals(1, c70.getConnects());

        button("C70-01").performClick();
        // Clicking a connected row disconnects it, and the shared link must then be down.
        waitUntil(status(C70, 0));
        assertEquals("连接", button("C70-01").getText().toString());
        assertFalse(BluetoothFactory.getBluetoothFactory(activity, null).is_connectbt());
    }

    @Test
    public void aGprinterThatIsOffIsReportedAndStaysDisconnected() throws Exception {
        StandInPrinter.pair("Gprinter-01", GP).turnOff();
        StandInPrinter.plugPrintService(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        button("Gprinter-01").performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The toast text is the failure signal, since the status never leaves 0.
                return "连接失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(0, BtDeviceManage.getDevice(GP).getStatus());
        assertEquals("连接", button("Gprinter-01").getText().toString());
        // The latest dialog must be closed after the failed attempt.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPairedDeviceWithoutANameDoesNotStopTheGprinterConnecting() throws Exception {
        // A paired device with a null name is listed alongside the others; the connect to the
        // named printer must still succeed.
        StandInPrinter.pair(null, "00:11:22:33:44:99");
        StandInPrinter.pair("Gprinter-01", GP);
        StandInPrinter.plugPrintService(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        button("Gprinter-01").performClick();
        waitUntil(status(GP, 1));
        assertEquals("断开", button("Gprinter-01").getText().toString());
    }

    @Test
    public void aSecondC70ConnectedWhileTheFirstStillShowsConnectedKeepsItsLink() throws Exception {
        StandInPrinter first = StandInPrinter.pair("C70-01", C70);
        StandInPrinter.pair("C70-02", "00:11:22:33:44:71");
        StandInPrinter.plugPrintService(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BluetoothDeviceListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        final BluetoothFactory btf = BluetoothFactory.getBluetoothFactory(activity, null);

        button("C70-01").performClick();
        waitUntil(status(C70, 1));
        // the first printer goes off; its row still shows it connected
        first.turnOff();
        // The shared link drops when the first printer goes off, but its device record still
        // reports status 1.
        waitUntil(() -> !btf.is_connectbt());
        assertEquals(1, BtDeviceManage.getDevice(C70).getStatus());

        button("C70-02").performClick();
        waitUntil(status("00:11:22:33:44:71", 1));
        // Connecting the second printer resets the stale first record to 0 without closing the new
        // link; ChatService must still report STATE_CONNECTED.
        assertEquals(0, BtDeviceManage.getDevice(C70).getStatus());
        assertTrue(btf.is_connectbt());
        assertEquals(ChatService.STATE_CONNECTED, BluetoothFactory.mChatService.getState());
    }

    private static void pick(int item) {
        // Takes the most recently shown dialog, which here is the type dialog opened just before,
        // then clicks one of its items and idles so the choice is applied.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((AlertDialog) dialog).getListView();
        shadowOf(items).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
