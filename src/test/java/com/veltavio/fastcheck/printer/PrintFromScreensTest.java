/*
 * Exercises printing from the app's screens through StandInPrinter devices and the print service
 * that setUp plugs in. Each print test first connects a printer the way a user would: main screen,
 * then settings, then the Bluetooth device list. It then opens a screen on a work order from the
 * StubServer and presses its print button. The printed codes and lines are read back from the
 * device's printout. Waits mix main-looper time with real sleeps, because connections and replies
 * finish on other threads. tearDown closes the Bluetooth link before it resets the pairings and
 * stops the server.
 */
package com.veltavio.fastcheck.printer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.fenvono.szzk_printdrive.BluetoothFactory;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.cy.CyEditActivity;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.setting.BluetoothDeviceListActivity;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.stubprinter.StandInPrinter;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Printing from the screens: a receipt on a Gprinter, a label on a C70, the device list when none is there. */
@RunWith(RobolectricTestRunner.class)
public class PrintFromScreensTest {

    /**
     * The addresses the two printers are paired under; rows are looked up by them.
     */
    private static final String GP = "00:11:22:33:44:01";
    private static final String C70 = "00:11:22:33:44:70";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Work orders and users come from this server, started for caiyang, whose name appears as
        // 操作员 on the printouts.
        server = SykcSupport.startServer("caiyang");
        // The print service must be in place before any screen binds to it.
        StandInPrinter.plugPrintService(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The shared BluetoothFactory link is closed first, so the next test's connect starts with
        // no link open.
        BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), null).closebt();
        StandInPrinter.reset();
        server.stop();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // Runs up to 500 rounds of 10 ms of looper time plus 10 ms of real sleep, so at least 5 s
        // of wall time, and the assert below fails if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // One last idle runs work posted during the final round before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity that an intent names, as the app would have started it; an unknown class
     * fails the test.
     */
    private static Activity start(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> c;
        try {
            c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** 主页 → 设置 → 蓝牙设备, the printer's 连接. */
    private static void connect(final String name, final String mac) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting).performClick();
        Activity settings = start(shadowOf(main).getNextStartedActivity());
        settings.findViewById(R.id.bluetoothSetting).performClick();
        Activity list = start(shadowOf(settings).getNextStartedActivity());
        // Idling lets the device list fill before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) list.findViewById(R.id.lvPairedDevices);
        // populateItems creates the row views so their children can be searched.
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only the row whose name matches has its connect button pressed.
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.deviceName)).getText())) {
                rows.getChildAt(i).findViewById(R.id.deviceConnect).performClick();
            }
        }
        // The connect is done once the stored row for that address has status 1.
        waitUntil(() -> BtDeviceManage.getDevice(mac).getStatus() == 1);
    }

    @Test
    public void theMainScreenReopensTheStoredPrintersAtStart() throws Exception {
        final StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        final StandInPrinter c70 = StandInPrinter.pair("C70-01", C70);
        // both printers were connected when the app last ran
        for (StandInPrinter p : Arrays.asList(gprinter, c70)) {
            // Each row is saved as connected, with print type 2 for the Gprinter and 1 for the
            // C70, as an earlier run would have left it.
            ConnectBTDevice device = BtDeviceManage.saveDevice(p.getDevice());
            device.setStatus(1);
            device.setPrintDeviceType(p == gprinter ? 2 : 1);
            BtDeviceManage.updateConnectBTDevice(device);
        }
        // The test relies on this flag being 1 when the main screen starts.
        GotyeService.setHasClearPrinterType(RuntimeEnvironment.getApplication(), 1);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Each printer must see exactly one connect, the factory must report a live link, and the
        // Gprinter row must still be connected.
        waitUntil(() -> gprinter.getConnects() == 1 && c70.getConnects() == 1
                && BluetoothFactory.getBluetoothFactory(RuntimeEnvironment.getApplication(), null).is_connectbt()
                && BtDeviceManage.getDevice(GP).getStatus() == 1);
        assertEquals(1, BtDeviceManage.getDevice(C70).getStatus());
    }

    @Test
    public void samplingReceiptOnTheGprinterThenTheDeviceListWhenItIsOff() throws Exception {
        StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        connect("Gprinter-01", GP);

        // a sampling record opened from the list
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        WorkOrder wo = new WorkOrder();
        wo.setCode("SY20240001");
        Bundle args = new Bundle();
        args.putSerializable("wo", wo);
        UiUtil.showSimpleBack(home, SimpleBackPage.CY_VIEW, args, 0);
        final Activity view = start(shadowOf(home).getNextStartedActivity());
        // The view loads the order from the server; its name field reading 白菜 shows the load is
        // done.
        waitUntil(() -> text(view, R.id.cyNameTv).equals("白菜"));

        view.findViewById(R.id.daying).performClick();
        // The printout is read right after the click, so printing must reach the printer before
        // performClick returns.
        StandInPrinter.Printout paper = gprinter.printout();
        // The bag code CYH000101 is printed as the code, not the order code.
        assertEquals(Arrays.asList("CYH000101"), paper.codes);
        assertTrue(paper.lines.containsAll(Arrays.asList("样品编码:SY20240001", "样品类型:蔬菜", "样品名称:白菜",
                "具体名称:小白菜", "样品来源:城东农贸市场1号摊位", "采样地址:城东路1号", "操作员:caiyang", "签字: ")));

        // the printer goes off: the next print opens the device list
        gprinter.turnOff();
        // Waits for the print service's broadcast that the port closed, as checked by portClosed.
        waitUntil(PrintFromScreensTest::portClosed);
        // Clearing earlier started intents makes the next read return the one this click starts.
        shadowOf(view).clearNextStartedActivities();
        view.findViewById(R.id.daying).performClick();
        assertEquals(BluetoothDeviceListActivity.class.getName(),
                shadowOf(view).getNextStartedActivity().getComponent().getClassName());
        // The row is reset to 0 and nothing new is printed: the printout still holds the first
        // receipt's lines.
        assertEquals(0, BtDeviceManage.getDevice(GP).getStatus());
        assertEquals(gprinter.printout().lines, paper.lines);
    }

    @Test
    public void theSamplingFormPrintsThroughItsOwnBindOfThePrintService() throws Exception {
        StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        connect("Gprinter-01", GP);
        // a record saved on the device, not yet uploaded
        WorkOrder wo = JSON.toJavaObject(server.store.find("workOrders", "code", "SY20240001"), WorkOrder.class);
        wo.setCode("SY20249999");
        wo.setCyhCode("CYH009999");
        wo.setFlag(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CyEditActivity.class);
        intent.putExtra("wo", wo);
        final Activity form = Robolectric.buildActivity(CyEditActivity.class, intent).setup().get();
        // 20 ms of looper time lets posted start-up work run before printing.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);

        form.findViewById(R.id.daying).performClick();
        StandInPrinter.Printout paper = gprinter.printout();
        assertEquals(Arrays.asList("CYH009999"), paper.codes);
        assertTrue(paper.lines.containsAll(Arrays.asList("样品编码:SY20249999", "样品名称:白菜", "操作员:caiyang")));
        // No activity is started, so the device list was not opened.
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void theManualDestroyEntryPrintsThroughItsOwnBindOfThePrintService() throws Exception {
        StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        connect("Gprinter-01", GP);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.showInputDestoryInfo(home);
        final Activity entry = start(shadowOf(home).getNextStartedActivity());
        // the sample bag's code scanned
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.surridge.fastcheck.qrcode").putExtra("text", "CYH000103"));
        waitUntil(() -> text(entry, R.id.cyNameTvThree).equals("宽叶韭菜"));

        entry.findViewById(R.id.daying).performClick();
        StandInPrinter.Printout paper = gprinter.printout();
        assertEquals(Arrays.asList("CYH000103"), paper.codes);
        assertTrue(paper.lines.containsAll(Arrays.asList("样品编码:CYH000103", "具体名称:宽叶韭菜", "操作员:caiyang")));
    }

    @Test
    public void aTestResultShownByItsBagCodePrintsThatCode() throws Exception {
        StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        connect("Gprinter-01", GP);
        // a sample with no sampling address is shown by its bag code
        WorkOrder wo = JSON.toJavaObject(server.store.find("workOrders", "code", "SY20240003"), WorkOrder.class);
        // With no address the view shows the bag code in cyCodeEt, which the wait below checks.
        wo.setAddressName(null);
        Bundle args = new Bundle();
        args.putSerializable("wo", wo);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtil.showSimpleBack(home, SimpleBackPage.JC_VIEW, args, 0);
        final Activity view = start(shadowOf(home).getNextStartedActivity());
        waitUntil(() -> text(view, R.id.cyCodeEt).equals("CYH000103"));

        view.findViewById(R.id.jcdy).performClick();
        StandInPrinter.Printout paper = gprinter.printout();
        assertEquals(Arrays.asList("CYH000103"), paper.codes);
        assertTrue(paper.lines.contains("样品编码:CYH000103"));
    }

    @Test
    public void aSampleNotYetTestedPrintsItsReceiptOnTheGprinter() throws Exception {
        StandInPrinter gprinter = StandInPrinter.pair("Gprinter-01", GP);
        connect("Gprinter-01", GP);
        // 检测 → 其他: a received sample with no test log yet
        server.store.find("workOrders", "code", "SY20240007").put("testLogs", new JSONArray());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleBackActivity.class);
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, SimpleBackPage.TEST_SAMPLE2.name());
        Activity page = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        ((EditText) page.findViewById(R.id.cyCodeEt)).setText("SY20240007");
        final TextView item = (TextView) page.findViewById(R.id.jcItem);
        waitUntil(() -> item.getText().length() > 0);

        page.findViewById(R.id.jcdy).performClick();
        StandInPrinter.Printout paper = gprinter.printout();
        assertTrue(paper.lines.containsAll(Arrays.asList("样品编码:SY20240007", "操作员:caiyang")));
        // Printing leaves the Gprinter row connected.
        assertEquals(1, BtDeviceManage.getDevice(GP).getStatus());
    }

    @Test
    public void aTestsLabelOnTheC70() throws Exception {
        // Switching the saved login to jiance makes that name the operator on the label.
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(server.store.find("users", "userName", "jiance"), User.class));
        StandInPrinter c70 = StandInPrinter.pair("C70-01", C70);
        connect("C70-01", C70);

        // 检测 → 其他: a sample's code, a result by eye, saved
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleBackActivity.class);
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, SimpleBackPage.TEST_SAMPLE2.name());
        Activity page = Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
        ((EditText) page.findViewById(R.id.cyCodeEt)).setText("SY20240005");
        final TextView item = (TextView) page.findViewById(R.id.jcItem);
        waitUntil(() -> item.getText().length() > 0);
        // The first test method, then the second result entry, are chosen from each dialog's list;
        // the second gives 阳性 on the label.
        page.findViewById(R.id.testMethod).performClick();
        choose(0);
        page.findViewById(R.id.resultEt).performClick();
        choose(1);
        page.findViewById(R.id.saveBtn).performClick();
        // The toast 提交成功 marks that the save reached the server.
        waitUntil(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));

        page.findViewById(R.id.jcdy).performClick();
        StandInPrinter.Printout label = c70.printout();
        // The C70 label carries the order code SY20240005, while the Gprinter receipts above carry
        // bag codes.
        assertEquals(Arrays.asList("SY20240005"), label.codes);
        assertTrue(label.lines.containsAll(Arrays.asList("样品编码:SY20240005", "检测项目:" + item.getText(),
                "定性结果:阳性", "操作员:jiance")));
    }

    private static void choose(int position) {
        // Takes the list in the latest dialog; the chosen position is passed as both position and
        // row id.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        list.performItemClick(null, position, position);
    }

    /** The print service told the app the port closed. */
    private static boolean portClosed() {
        // Scans every broadcast sent so far. It is true once one had action.connect.status with
        // status 0; a missing extra reads as -1.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("action.connect.status".equals(i.getAction()) && i.getIntExtra("connect.status", -1) == 0) {
                return true;
            }
        }
        return false;
    }
}
