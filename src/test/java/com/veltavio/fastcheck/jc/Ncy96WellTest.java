/*
 * Runs the NCY page against a 96-well instrument and a test server started for "jiance". setUp
 * limits the device list to that one type with 96 wells and sets its address as the default check
 * device. testPlate connects, zeroes and tests a whole plate from set begin and end readings. The
 * tests then assign samples to wells, either by scanning or through DXListActivity, and upload the
 * plate. tearDown stops the server and removes the instrument, so each test starts with a fresh
 * plate.
 */
package com.veltavio.fastcheck.jc;

import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntil;
import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntilToast;
import static com.veltavio.fastcheck.jc.JcTestSupport.open;
import static com.veltavio.fastcheck.jc.JcTestSupport.page;
import static com.veltavio.fastcheck.jc.JcTestSupport.scan;
import static com.veltavio.fastcheck.jc.JcTestSupport.texts;
import static com.veltavio.fastcheck.jc.NcyFragmentTest.findNth;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.dx.DXListActivity;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.stubhost.InstrumentStandIn;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * NCY on the 96-well MZ-5100 stand-in: door, test, the positive well's sample scanned, the other
 * wells' samples picked from the server's work orders (DXListActivity), upload.
 */
@RunWith(RobolectricTestRunner.class)
public class Ncy96WellTest {
    private static final String MAC = "00:15:83:00:51:00";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("jiance");
        // Clearing the list first leaves this device type as the only choice the page can offer.
        SysConst.deviceTypeList.clear();
        SysConst.deviceTypeList.add("MZ-5100农残仪");
        SysConst.ncyDeviceMap.put("MZ-5100农残仪", 96);
        GotyeService.setDefaultCheckDevice2(RuntimeEnvironment.getApplication(), MAC);
    }

    @After
    public void tearDown() {
        server.stop();
        InstrumentStandIn.reset();
    }

    /** Opens the NCY page, zeroes and tests the plate; B1 at 2911 is positive (50 %). */
    private SimpleBackActivity testPlate(boolean positiveB1) throws Exception {
        // The instrument is added before the page opens, so the page's connection attempt finds
        // it.
        InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-5100", 96);
        ActivityController<SimpleBackActivity> controller = open(SimpleBackPage.NCY, null);
        SimpleBackActivity activity = controller.get();
        // Nothing is clicked until the page has reported a successful Bluetooth connection.
        idleUntilToast("蓝牙连接成功");
        final View root = page(activity).getView();
        ((EditText) root.findViewById(R.id.thresh)).setText("40");
        ((EditText) root.findViewById(R.id.check_time)).setText("3");
        root.findViewById(R.id.zero).performClick();
        // Zeroing must open the instrument's door before the test reading is started.
        waitFor(mz::isDoorOpen);

        int[] begin = new int[96], end = new int[96];
        // Every well gets the same begin reading and, apart from A1 and B1, the same end reading;
        // with positiveB1 false, B1 matches the rest.
        Arrays.fill(begin, 4112);
        Arrays.fill(end, 2600);
        end[0] = 2060;// control A1
        end[1] = positiveB1 ? 2911 : 2600;
        mz.setReaction(begin, end);
        root.findViewById(R.id.test).performClick();
        // Waits for the last well, index 95, to show a result, so the whole plate has been read
        // before the method returns.
        waitFor(() -> !texts(root, R.id.result).get(95).isEmpty());
        return activity;
    }

    @Test
    public void plateIsTestedAndItsWellsGetWorkOrders() throws Exception {
        SimpleBackActivity activity = testPlate(true);
        final View root = page(activity).getView();
        assertEquals("阳性", texts(root, R.id.result).get(1));

        // the positive well first gets its sample by scanning
        findNth(root, R.id.sampleName, 1).performClick();
        scan("SY20240005");
        // The scanned code fills the positive well's sample name from the server.
        waitFor(() -> texts(root, R.id.sampleName).get(1).startsWith("大叶菠菜"));

        // another well: the work orders still to test, picked in DXListActivity
        findNth(root, R.id.sampleName, 2).performClick();
        // A later well starts DXListActivity for a result instead of taking a scan.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && shadowOf(activity).peekNextStartedActivity().getComponent().getClassName().equals(DXListActivity.class.getName()));
        Intent dx = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started activity is not launched automatically, so the test builds it from the
        // captured intent and hands its result back itself.
        DXListActivity picker = Robolectric.buildActivity(DXListActivity.class, dx).setup().get();
        // The picker is expected to show one work order already selected before OK is pressed.
        waitFor(() -> ((android.widget.TextView) picker.findViewById(R.id.tv_num)).getText().toString().contains("已选：1"));
        picker.findViewById(R.id.btn_ok).performClick();
        shadowOf(activity).receiveResult(dx, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> texts(root, R.id.sampleName).get(2).startsWith("球生菜"));

        root.findViewById(R.id.upload).performClick();
        idleUntilToast("上传成功");
        // The scanned work order's first test log must carry the positive result for B1.
        assertEquals("阳性", server.store.find("workOrders", "code", "SY20240005").getJSONArray("testLogs").getJSONObject(0).getString("testResult"));
        // the uploaded plate is cleared; its wells keep the plate's names
        assertEquals("H12", texts(root, R.id.name).get(95));
        // The work order picked for the third well must be uploaded as negative.
        assertEquals("阴性", server.store.find("workOrders", "code", "SY20240006").getJSONArray("testLogs").getJSONObject(0).getString("testResult"));
    }

    @Test
    public void aWorkOrderNotYetReceivedIsReportedSo() throws Exception {
        // The server's work-order list is replaced by one entry holding only a code; clicking a
        // well is then expected to show the not-yet-received toast.
        server.register("getWorkOrdersFor5100", r -> JSON.parseArray("[{\"code\":\"SY20249999\"}]"));
        View root = page(testPlate(false)).getView();
        findNth(root, R.id.sampleName, 2).performClick();
        idleUntilToast("样品尚未收样");
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Idles the looper until the condition holds.
        idleUntil(condition);
    }
}
