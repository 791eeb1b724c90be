package com.veltavio.fastcheck.jc;

import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntil;
import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntilToast;
import static com.veltavio.fastcheck.jc.JcTestSupport.open;
import static com.veltavio.fastcheck.jc.JcTestSupport.page;
import static com.veltavio.fastcheck.jc.JcTestSupport.scan;
import static com.veltavio.fastcheck.jc.JcTestSupport.texts;
import static com.veltavio.fastcheck.jc.NcyFragmentTest.findNth;
import static com.veltavio.fastcheck.jc.NcyFragmentTest.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.database.testresult.TestResultDBManager;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.stubhost.InstrumentStandIn;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * 违禁添加 (JC_BATCH_VIEW): an 8-well end-point batch with the item's standard curve on the
 * photometer stand-in; and with no instrument chosen, the picker and the refused test.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchJcFragmentTest {
    private static final String MAC = "00:15:83:00:28:01";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("jiance");
    }

    @After
    public void tearDown() {
        server.stop();
        // Without this reset, instruments added here would still be listed by the next test's
        // picker.
        InstrumentStandIn.reset();
    }

    @Test
    public void photometricBatchGivesConcentrationsFromTheStandards() throws Exception {
        // Eight channels, one for each well of the batch.
        InstrumentStandIn photometer = InstrumentStandIn.add(MAC, "MZ-2800", 8);
        GotyeService.setDefaultCheckDevice(RuntimeEnvironment.getApplication(), MAC);
        SimpleBackActivity activity = open(SimpleBackPage.JC_BATCH_VIEW, null).get();
        idleUntilToast("蓝牙连接成功");
        final View root = page(activity).getView();
        scanInto(root, 0, "SY20240007", "咸菜");
        // The concentration header shows its unit only once the item for the scanned sample is
        // loaded; testing before that would have no curve.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root, R.id.tv_con).get(0).equals("浓度mg/kg");
            }
        });
        scanInto(root, 1, "SY20240008", "酸菜");

        int[] blank = new int[8];
        // 10000 on every channel is the blank that the zero step records as its reference.
        Arrays.fill(blank, 10000);
        photometer.setChannels(blank);
        root.findViewById(R.id.zero).performClick();
        idleUntilToast("校零成功");
        assertEquals(4, photometer.getFilter());

        // absorbance 0.1 and 0.5 on the curve (0,0) (0.1,5) (0.2,10) (0.4,20), limits 10..20
        photometer.setChannels(7943, 3162, 10000, 10000, 10000, 10000, 10000, 10000);
        root.findViewById(R.id.test).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root, R.id.qualitative).contains("阳性");
            }
        });
        assertEquals(Arrays.asList("0.1", "0.5"), texts(root, R.id.absorbance).subList(0, 2));
        assertEquals(Arrays.asList("5", "25"), texts(root, R.id.concentration).subList(0, 2));
        assertEquals(Arrays.asList("阴性", "阳性"), texts(root, R.id.qualitative).subList(0, 2));

        // saved as batch 1; the page opened again starts batch 2 empty
        root.findViewById(R.id.saveBtn).performClick();
        idleUntilToast("本地保存成功");
        activity.finish();
        SimpleBackActivity again = open(SimpleBackPage.JC_BATCH_VIEW, null).get();
        View next = page(again).getView();
        // The reopened page numbers its batch 2 and shows every well empty, with the 扫一扫
        // placeholder.
        assertEquals("2", ((TextView) next.findViewById(R.id.ctrl_group_batch)).getText().toString());
        assertEquals("扫一扫", texts(next, R.id.sampleName).get(0));
    }

    @Test
    public void aBatchWithAnEmptyFirstWellIsSavedAndTheNewBatchKeepsItsSample() throws Exception {
        // TestResultDBManager's singleton is cleared before and after this test so it opens on
        // this test's database and is not reused by later tests.
        ReflectionHelpers.setStaticField(TestResultDBManager.class, "_instance", null);
        try {
            InstrumentStandIn photometer = InstrumentStandIn.add(MAC, "MZ-2800", 8);
            GotyeService.setDefaultCheckDevice(RuntimeEnvironment.getApplication(), MAC);
            SimpleBackActivity activity = open(SimpleBackPage.JC_BATCH_VIEW, null).get();
            idleUntilToast("蓝牙连接成功");
            final View root = page(activity).getView();
            // A0 left empty, the sample in A1
            scanInto(root, 1, "SY20240007", "咸菜");
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.tv_con).get(0).equals("浓度mg/kg");
                }
            });
            int[] blank = new int[8];
            Arrays.fill(blank, 10000);
            photometer.setChannels(blank);
            root.findViewById(R.id.zero).performClick();
            idleUntilToast("校零成功");
            // Only well 1 reads 7943, giving absorbance 0.1 and so concentration 5; the empty A0
            // reads the blank.
            photometer.setChannels(10000, 7943, 10000, 10000, 10000, 10000, 10000, 10000);
            root.findViewById(R.id.test).performClick();
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.concentration).get(1).equals("5");
                }
            });
            root.findViewById(R.id.saveBtn).performClick();
            idleUntilToast("本地保存成功");

            // batch 2 gets a sample; batch 1 is looked at (tested: delete offered), then batch 2 again
            scanInto(root, 1, "SY20240008", "酸菜");
            // Position 0 of the batch picker is batch 1, whose saved 咸菜 sample must load into well
            // 1.
            pick(root, R.id.ctrl_group_batch).performItemClick(0);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.sampleName).get(1).startsWith("咸菜");
                }
            });
            // Delete is offered only because the batch being shown has been tested.
            assertEquals(View.VISIBLE, root.findViewById(R.id.delete).getVisibility());
            // Returning to batch 2 must bring back the 酸菜 sample scanned before switching, not an
            // empty well.
            pick(root, R.id.ctrl_group_batch).performItemClick(1);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.sampleName).get(1).startsWith("酸菜");
                }
            });
        } finally {
            ReflectionHelpers.setStaticField(TestResultDBManager.class, "_instance", null);
        }
    }

    @Test
    public void withNoInstrumentThePickerOpensAndTestIsRefused() throws Exception {
        SimpleBackActivity activity = open(SimpleBackPage.JC_BATCH_VIEW, null).get();
        // With no default device set, the page shows this toast and starts the picker activity at
        // once.
        idleUntilToast("请设置默认蓝牙检测仪设备");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckDeviceListActivity.class.getName(), picker.getComponent().getClassName());
        page(activity).getView().findViewById(R.id.test).performClick();
        // Pressing test without an instrument ends in a failed connection instead of a reading.
        idleUntilToast("蓝牙连接失败");

        // the picker lists the bonded instrument; choosing it makes it the default
        InstrumentStandIn.add(MAC, "MZ-2800", 8);
        CheckDeviceListActivity list = Robolectric.buildActivity(CheckDeviceListActivity.class, picker).setup().get();
        ListView devices = (ListView) list.findViewById(R.id.check_device_list);
        devices.performItemClick(null, 0, 0);
        assertEquals(MAC, GotyeService.getDefaultCheckDevice(RuntimeEnvironment.getApplication()));
    }

    /**
     * Taps the well's sampleName, feeds the code through the scanner helper, and waits until that
     * well's text starts with the sample's name.
     */
    private static void scanInto(final View root, final int well, String code, final String sample) throws Exception {
        findNth(root, R.id.sampleName, well).performClick();
        scan(code);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root, R.id.sampleName).get(well).startsWith(sample);
            }
        });
    }
}
