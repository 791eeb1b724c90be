package com.veltavio.fastcheck.jc;

import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntil;
import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntilToast;
import static com.veltavio.fastcheck.jc.JcTestSupport.start;
import static com.veltavio.fastcheck.jc.JcTestSupport.page;
import static com.veltavio.fastcheck.jc.JcTestSupport.scan;
import static com.veltavio.fastcheck.jc.JcTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.SplashActivity;
import com.veltavio.fastcheck.database.testresult.TestResultDBManager;
import com.veltavio.fastcheck.db.WorkOrder;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 农药残留 (NCY) on the MZ-2800 stand-in, reached from the app's start by a new user (the
 * instrument picked first): a control well and two samples, zero, test with the
 * countdown, each well's inhibition ratio and the positive one marked; the batch saved, reopened
 * and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class NcyFragmentTest {
    private static final String MAC = "00:15:83:00:28:00";
    private StubServer server;
    private InstrumentStandIn mz;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("jiance");
        // The static device lists are emptied, so the first test starts as a new user and the
        // second fills them itself.
        SysConst.deviceTypeList.clear();
        SysConst.ncyDeviceMap.clear();
        mz = InstrumentStandIn.add(MAC, "MZ-2800", 8);
    }

    @After
    public void tearDown() {
        server.stop();
        InstrumentStandIn.reset();
    }

    @Test
    public void eightWellPesticideBatchIsTestedSavedReopenedAndUploaded() throws Exception {
        // from the app's start: the main screen's 检测, the list's right button, 农药残留
        Activity home = start(shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity());
        assertTrue(home instanceof MainActivity);
        home.findViewById(R.id.jc).performClick();
        SimpleBackActivity list = (SimpleBackActivity) start(shadowOf(home).getNextStartedActivity());
        SimpleBackActivity ncy = openNcy(list);
        // a new user has no instrument yet: the picker opens; the MZ-2800 is chosen
        idleUntilToast("请设置默认蓝牙检测仪设备");
        Activity picker = start(shadowOf(ncy).getNextStartedActivity());
        ((ListView) picker.findViewById(R.id.check_device_list)).performItemClick(null, 0, 0);
        ncy.finish();

        SimpleBackActivity activity = openNcy(list);
        idleUntilToast("蓝牙连接成功");
        final View root = page(activity).getView();
        // setUp emptied deviceTypeList, so the entry's position is read from the list as it stands
        // now, after the pages have run.
        pick(root, R.id.deviceType).performItemClick(SysConst.deviceTypeList.indexOf("MZ-2800多功能食品安全检测仪"));
        ((EditText) root.findViewById(R.id.thresh)).setText("40");
        ((EditText) root.findViewById(R.id.check_time)).setText("3");

        // the sample cells of wells A1, A2: tap 扫一扫, the scanner sends the code
        scanInto(root, 1, "SY20240005", "大叶菠菜");
        scanInto(root, 2, "SY20240006", "球生菜");
        scanInto(root, 3, "SY20240004", "西芹");// tested negative by eye before

        root.findViewById(R.id.zero).performClick();
        idleUntilToast("校零成功");

        // control A0 ΔA 0.300; A1, A3 0.150 (50 %); A2 0.199 (33.67 %)
        int[] end = {2060, 2911, 2600, 2911, 2060, 2060, 2060, 2060};
        int[] begin = new int[8];
        Arrays.fill(begin, 4112);
        mz.setReaction(begin, end);
        root.findViewById(R.id.test).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root, R.id.result).contains("阳性");
            }
        });
        // Index 0 of each column is the control well, so sample ratios and results start at index
        // 1, while ΔA is shown for the control too.
        List<String> ratio = texts(root, R.id.concentration);
        assertEquals(Arrays.asList("50.00", "33.67"), ratio.subList(1, 3));
        assertEquals(Arrays.asList("0.300", "0.150", "0.199"), texts(root, R.id.deltaA).subList(0, 3));
        assertEquals(Arrays.asList("阳性", "阴性"), texts(root, R.id.result).subList(1, 3));
        TextView positive = (TextView) findNth(root, R.id.result, 1);
        // A positive result is coloured red.
        assertEquals(activity.getResources().getColor(R.color.red), positive.getCurrentTextColor());

        root.findViewById(R.id.saveBtn).performClick();
        idleUntilToast("本地保存成功");
        // After a local save, the sample cells are reset to the scan prompt for the next batch.
        assertEquals("扫一扫", texts(root, R.id.sampleName).get(1));

        // reopen batch 1 from the batch picker, then upload it
        ListPopupWindow batches = pick(root, R.id.ctrl_group_batch);
        // Position 0 is the saved batch; it has loaded once the well 1 ratio is back.
        batches.performItemClick(0);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root, R.id.concentration).get(1).equals("50.00");
            }
        });
        root.findViewById(R.id.upload).performClick();
        idleUntilToast("上传成功");
        assertEquals("阳性", log("SY20240005").getString("testResult"));
        // The uploaded value carries the ratio with a percent sign.
        assertEquals("50.00%", log("SY20240005").getString("testResultValue"));
        assertEquals("阴性", log("SY20240006").getString("testResult"));
        // the retest keeps its own log: JC_VIEW shows both and, negative then positive, no destroy section
        Bundle wo = new Bundle();
        // JC_VIEW takes the order as a serialized WorkOrder under wo, converted from the store's
        // JSON.
        wo.putSerializable("wo", JSON.toJavaObject(server.store.find("workOrders", "code", "SY20240004"), WorkOrder.class));
        View retest = page(JcTestSupport.open(SimpleBackPage.JC_VIEW, wo).get()).getView();
        assertEquals(Arrays.asList("阴性 12.0%", "阳性 50.00%"), texts(retest, R.id.itemResult));
        assertEquals(View.GONE, retest.findViewById(R.id.destory_layout).getVisibility());
    }

    @Test
    public void theNewBatchKeepsItsSampleWhileASavedBatchIsLookedAt() throws Exception {
        // The manager's static instance is cleared before and after, so the batches saved here
        // neither start from nor leave behind another test's manager.
        ReflectionHelpers.setStaticField(TestResultDBManager.class, "_instance", null);
        try {
            // Here the device type, well count and default device are set directly, so NCY
            // connects on opening without the picker.
            SysConst.deviceTypeList.add("MZ-2800多功能食品安全检测仪");
            SysConst.ncyDeviceMap.put("MZ-2800多功能食品安全检测仪", 8);
            GotyeService.setDefaultCheckDevice2(RuntimeEnvironment.getApplication(), MAC);
            SimpleBackActivity activity = JcTestSupport.open(SimpleBackPage.NCY, null).get();
            idleUntilToast("蓝牙连接成功");
            final View root = page(activity).getView();
            ((EditText) root.findViewById(R.id.thresh)).setText("40");
            ((EditText) root.findViewById(R.id.check_time)).setText("3");
            scanInto(root, 1, "SY20240005", "大叶菠菜");
            root.findViewById(R.id.zero).performClick();
            idleUntilToast("校零成功");
            int[] begin = new int[8];
            int[] end = new int[8];
            Arrays.fill(begin, 4112);
            // Every well ends at 2060, so the control reads ΔA 0.300, which the wait below takes
            // as the test being done.
            Arrays.fill(end, 2060);
            mz.setReaction(begin, end);
            root.findViewById(R.id.test).performClick();
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.deltaA).get(0).equals("0.300");
                }
            });
            root.findViewById(R.id.saveBtn).performClick();
            idleUntilToast("本地保存成功");

            // batch 2 gets a sample; batch 1 is looked at, then batch 2 again
            scanInto(root, 1, "SY20240006", "球生菜");
            // Position 0 is the saved batch 1 and position 1 the unsaved batch 2.
            pick(root, R.id.ctrl_group_batch).performItemClick(0);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.sampleName).get(1).startsWith("大叶菠菜");
                }
            });
            pick(root, R.id.ctrl_group_batch).performItemClick(1);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return texts(root, R.id.sampleName).get(1).startsWith("球生菜");
                }
            });
        } finally {
            ReflectionHelpers.setStaticField(TestResultDBManager.class, "_instance", null);
        }
    }

    /**
     * Opens the right-button popup on the list page through its private dialog and window fields,
     * clicks the first entry, and starts the NCY page from the recorded intent.
     */
    private static SimpleBackActivity openNcy(SimpleBackActivity list) throws Exception {
        list.findViewById(R.id.title_right_iv).performClick();
        Object dialog = ReflectionHelpers.getField(page(list), "dialog");
        View popup = ((android.widget.PopupWindow) ReflectionHelpers.getField(dialog, "window")).getContentView();
        popup.findViewById(R.id.one).performClick();
        return (SimpleBackActivity) start(shadowOf(list).getNextStartedActivity());
    }

    /**
     * Taps the well's sample cell, lets the page settle, sends the code as a scan broadcast, and
     * waits until that cell starts with the sample name.
     */
    private void scanInto(final View root, final int well, String code, final String sample) throws Exception {
        findNth(root, R.id.sampleName, well).performClick();
        JcTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        scan(code);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(root, R.id.sampleName).get(well).startsWith(sample);
            }
        });
    }

    /**
     * Only the first stored log is read, which for the orders it is used on is the uploaded one.
     */
    private JSONObject log(String code) {
        return server.store.find("workOrders", "code", code).getJSONArray("testLogs").getJSONObject(0);
    }

    /**
     * Clicks the spinner to show its list and returns the spinner's private popup field as a
     * ListPopupWindow, whose performItemClick selects a position.
     */
    static ListPopupWindow pick(View root, int spinner) {
        root.findViewById(spinner).performClick();
        return ReflectionHelpers.getField(root.findViewById(spinner), "popup");
    }

    /**
     * Returns the nth view with the id in depth-first pre-order; throws IndexOutOfBoundsException
     * when fewer than n + 1 are found.
     */
    static View findNth(View root, int id, int n) {
        List<View> views = new java.util.ArrayList<>();
        collect(root, id, views);
        return views.get(n);
    }

    /**
     * Unlike JcTestSupport.collect, this keeps matching views of any type, not only TextViews.
     */
    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
