/*
 * Exercises BtDeviceManage's stored Bluetooth rows, using devices paired through StandInPrinter
 * and cleared after each test. saveDevice gives each row a device type from its name and keeps one
 * row per address. In these tests status 1 marks a connected row. printDeviceType 1 is used for
 * the C70 and 2 for the Gprinter. The drop methods reset status by that print type.
 */
package com.veltavio.fastcheck.printer;

import com.veltavio.stubprinter.StandInPrinter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The stored devices: their type from the name, the connected printer, the resets after a drop. */
@RunWith(RobolectricTestRunner.class)
public class BtDeviceManageTest {

    @After
    public void tearDown() {
        // Pairings are reset so each test starts with none.
        StandInPrinter.reset();
    }

    private static ConnectBTDevice save(String name, String mac) {
        return BtDeviceManage.saveDevice(StandInPrinter.pair(name, mac).getDevice());
    }

    @Test
    public void savedOncePerAddressWithTheTypeItsNameTells() {
        ConnectBTDevice gp = save("Gprinter-01", "00:11:22:33:44:01");
        ConnectBTDevice atp = save("HC-05", "00:11:22:33:44:02");
        ConnectBTDevice other = save("Phone", "00:11:22:33:44:03");
        // Gprinter-01 is typed DEVICE_TYPE_C70, HC-05 DEVICE_TYPE_GPRINT, and an unrecognised name
        // 0.
        assertEquals(BtDeviceManage.DEVICE_TYPE_C70, gp.getDeviceType());
        assertEquals(BtDeviceManage.DEVICE_TYPE_GPRINT, atp.getDeviceType());
        assertEquals(0, other.getDeviceType());

        gp.setStatus(1);
        BtDeviceManage.updateConnectBTDevice(gp);
        // A second save at the same address returns the stored row, keeping its id and first name,
        // so the count stays 3.
        ConnectBTDevice again = save("Gprinter-renamed", "00:11:22:33:44:01");
        assertEquals(gp.getId(), again.getId());
        assertEquals("Gprinter-01", again.getName());
        assertEquals(3, BtDeviceManage.getAllDevice().size());
    }

    @Test
    public void connectedPrinterAndTheResetsAfterADrop() {
        ConnectBTDevice atp = save("HC-05", "00:11:22:33:44:03");
        ConnectBTDevice gp = save("Gprinter-01", "00:11:22:33:44:01");
        ConnectBTDevice c70 = save("C70-01", "00:11:22:33:44:02");
        assertNull(BtDeviceManage.getConnectedDevice());

        // a connected ATP detector stored before the printer is not the printer
        atp.setStatus(1);
        BtDeviceManage.updateConnectBTDevice(atp);
        // The ATP row is connected but has no print type, so getConnectedDevice still gives null.
        assertNull(BtDeviceManage.getConnectedDevice());
        gp.setStatus(1);
        gp.setPrintDeviceType(2);
        BtDeviceManage.updateConnectBTDevice(gp);
        assertEquals(gp.getId(), BtDeviceManage.getConnectedDevice().getId());
        // The ATP detector is found by its own lookup, separate from the printer.
        assertEquals(atp.getId(), BtDeviceManage.getConnectedAtpBluetoothDevice().getId());

        // a C70 drop resets every printer row; a Gprinter drop only the Gprinter ones
        c70.setStatus(1);
        c70.setPrintDeviceType(1);
        BtDeviceManage.updateConnectBTDevice(c70);
        // disConectedGprinter resets only the Gprinter row; the C70 stays at 1.
        BtDeviceManage.disConectedGprinter();
        assertEquals(0, BtDeviceManage.getDevice(gp.getAddress()).getStatus());
        assertEquals(1, BtDeviceManage.getDevice(c70.getAddress()).getStatus());
        // disConectedC70 then resets the C70 but leaves the ATP row, which has no print type, at
        // 1.
        BtDeviceManage.disConectedC70();
        assertEquals(0, BtDeviceManage.getDevice(c70.getAddress()).getStatus());
        assertEquals(1, BtDeviceManage.getDevice(atp.getAddress()).getStatus());

        // clearPtrinterType sets the print type back to 0.
        BtDeviceManage.clearPtrinterType();
        assertEquals(0, BtDeviceManage.getDevice(gp.getAddress()).getPrintDeviceType());
    }
}
