package com.veltavio.fastcheck.technicalsupport;

import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.idleUntil;
import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.enter;
import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.stubhost.InstrumentStandIn;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Debug pages: the wavelength labels, the 8-channel photometer and the pesticide test on the instrument stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TechSupportPagesTest {
    private static final String MAC = "00:15:83:00:31:00";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh server, which tearDown stops again.
        server = SykcSupport.startServer("admin");
    }

    @After
    public void tearDown() {
        server.stop();
        InstrumentStandIn.reset();
    }

    @Test
    public void wavelengthLabelsAreSavedAndShownAgain() throws Exception {
        // Field 4 shows 550 before anything has been saved.
        SimpleBackActivity first = enter(DbTestSupport.main(), R.id.wavelength_mode).get();
        EditText wl4 = (EditText) first.findViewById(R.id.etWl4);
        assertEquals("550", wl4.getText().toString());
        wl4.setText("546");
        first.findViewById(R.id.btnSave).performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());

        // the app started again
        SimpleBackActivity again = enter(DbTestSupport.main(), R.id.wavelength_mode).get();
        // Reading from a second, newly entered activity shows the label was persisted and not just
        // kept in the view. Field 6 still reading 630 shows that saving leaves the untouched field
        // as it was.
        assertEquals("546", ((EditText) again.findViewById(R.id.etWl4)).getText().toString());
        assertEquals("630", ((EditText) again.findViewById(R.id.etWl6)).getText().toString());
    }

    @Test
    public void photometerZeroesAndReadsAbsorbances() throws Exception {
        final InstrumentStandIn photometer = InstrumentStandIn.add(MAC, "HK-3100", 8);
        ActivityController<SimpleBackActivity> controller = enter(DbTestSupport.main(), R.id.ceshi_mode);
        SimpleBackActivity activity = controller.get();
        // With no default device yet, the page prompts for one (请设置默认蓝牙检测仪设备) instead of
        // connecting.
        DbTestSupport.idleUntilToast("请设置默认蓝牙检测仪设备");
        final View root = page(activity).getView();
        ((Spinner) root.findViewById(R.id.spWavelength)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // back from the instrument picker with the photometer chosen
        GotyeService.setDefaultCheckDevice(RuntimeEnvironment.getApplication(), MAC);
        // Replaying the lifecycle stands in for coming back from the picker; the page then
        // connects to the address just stored, as the success toast (蓝牙连接成功) shows.
        controller.pause().stop().restart().start().resume();
        DbTestSupport.idleUntilToast("蓝牙连接成功");
        // five zero readings of the blank
        photometer.setChannels(10000, 10000, 10000, 10000, 10000, 10000, 10000, 10000);
        root.findViewById(R.id.btnZero).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photometer.getReads() >= 25 && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        assertEquals(4, photometer.getFilter());

        // channel 1 is the blank reference (0.046), taken off the others: log10(10000/1000) = 1 gives 0.954
        photometer.setChannels(9000, 1000, 3162, 10000, 5000, 10000, 10000, 20000);
        root.findViewById(R.id.btnStart).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Row 2 holds the raw counts after its label column, so seeing 9000 there means
                // the new reading has reached the table. Row 1 holds the absorbances.
                return row(root, 2).get(0).equals("9000");
            }
        });
        // Stopping first keeps later reads from rewriting the row being checked.
        root.findViewById(R.id.btnStop).performClick();
        assertEquals(Arrays.asList("0.046", "0.954", "0.454", "-0.046", "0.255", "-0.046", "-0.046", "-0.347"), row(root, 1));
    }

    @Test
    public void zeroingBeforeThePhotometerIsConnectedFailsWithAMessage() throws Exception {
        SimpleBackActivity activity = enter(DbTestSupport.main(), R.id.ceshi_mode).get();
        DbTestSupport.idleUntilToast("请设置默认蓝牙检测仪设备");
        page(activity).getView().findViewById(R.id.btnZero).performClick();
        DbTestSupport.idleUntilToast("校零失败");
    }

    @Test
    public void pesticideTestRunsOnTheInstrumentNamedInTheList() throws Exception {
        // These static lists outlive a test; clearing them makes the wait below see the list the
        // main screen loads now.
        SysConst.deviceTypeList.clear();
        SysConst.ncyDeviceMap.clear();
        final InstrumentStandIn mz = InstrumentStandIn.add(MAC, "MZ-2800", 8);
        // The pesticide page connects through this second default-device setting, not the one the
        // photometer test sets.
        GotyeService.setDefaultCheckDevice2(RuntimeEnvironment.getApplication(), MAC);
        MainActivity main = DbTestSupport.main();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three entries is the size of the device list the stub server gives this user.
                return SysConst.deviceTypeList.size() == 3;
            }
        });
        // the MZ-2800 is the second device of the user's list (the MZ-2200 comes first)
        GotyeService.setLocalIntData(main, "deviceindex", SysConst.deviceTypeList.indexOf("MZ-2800多功能食品安全检测仪"));
        SimpleBackActivity activity = enter(main, R.id.ceshi_mode_ncy).get();
        DbTestSupport.idleUntilToast("蓝牙连接成功");
        final View root = page(activity).getView();
        // Before any run, the zero button shows its zeroing label.
        assertEquals("校零", ((TextView) root.findViewById(R.id.zero)).getText().toString());
        ((EditText) root.findViewById(R.id.thresh)).setText("40");
        ((EditText) root.findViewById(R.id.check_time)).setText("2");
        root.findViewById(R.id.zero).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mz.getReads() >= 5;
            }
        });

        // control A0 ΔA 0.300; A1 0.150 (50 %, over the 40 % threshold); A2 0.199 (33.67 %)
        int[] begin = new int[8];
        // The expected ΔA values follow log10(start/end): log10(4112/2060) = 0.300,
        // log10(4112/2911) = 0.150 and log10(4112/2600) = 0.199. Inhibition is (0.300 − ΔA)/0.300,
        // which gives 50.00 and 33.67. Against the threshold of 40, these give positive and
        // negative.
        Arrays.fill(begin, 4112);
        mz.setReaction(begin, new int[]{2060, 2911, 2600, 2060, 2060, 2060, 2060, 2060});
        root.findViewById(R.id.test).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All cells share the result id, so texts gathers every one. Any positive (阳性)
                // among them means the results have been filled in.
                return texts(root, R.id.result).contains("阳性");
            }
        });
        // Entry 0 is the control. Concentration and result are checked from entry 1 onward, for
        // the two samples.
        assertEquals(Arrays.asList("0.300", "0.150", "0.199"), texts(root, R.id.deltaA).subList(0, 3));
        assertEquals(Arrays.asList("50.00", "33.67"), texts(root, R.id.concentration).subList(1, 3));
        assertEquals(Arrays.asList("阳性", "阴性"), texts(root, R.id.result).subList(1, 3));
    }

    @Test
    public void aScannedSampleNotYetReceivedLeavesNoWaitDialog() throws Exception {
        SysConst.deviceTypeList.clear();
        SysConst.ncyDeviceMap.clear();
        InstrumentStandIn.add(MAC, "MZ-2800", 8);
        GotyeService.setDefaultCheckDevice2(RuntimeEnvironment.getApplication(), MAC);
        MainActivity main = DbTestSupport.main();
        idleUntil(() -> SysConst.deviceTypeList.size() == 3);
        enter(main, R.id.ceshi_mode_ncy);
        DbTestSupport.idleUntilToast("蓝牙连接成功");
        SykcSupport.scan("SY20240001");
        DbTestSupport.idleUntilToast("样品尚未收样");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Walks the whole tree depth-first, so matches come back in layout order, which lines them up
     * with the rows on screen. An id found nowhere gives an empty list.
     */
    private static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
            }
        }
        return out;
    }

    /**
     * Child 0 of each row is its label, so the list starts at child 1 and position i holds channel
     * i+1. The child at index must be a TableRow whose cells are all TextViews.
     */
    private static List<String> row(View root, int index) {
        TableRow row = (TableRow) ((TableLayout) root.findViewById(R.id.table)).getChildAt(index);
        List<String> out = new ArrayList<>();
        for (int i = 1; i < row.getChildCount(); i++) {
            out.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return out;
    }
}
