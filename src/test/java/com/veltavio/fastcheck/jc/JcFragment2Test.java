package com.veltavio.fastcheck.jc;

import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntil;
import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntilToast;
import static com.veltavio.fastcheck.jc.JcTestSupport.open;
import static com.veltavio.fastcheck.jc.JcTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import java.util.concurrent.Callable;

/** TEST_SAMPLE2 (其他): one test log entered by eye and saved, then opened again and deleted. */
@RunWith(RobolectricTestRunner.class)
public class JcFragment2Test {
    private static final String MAC = "00:15:83:00:31:00";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The user name passed here is the one the saved log's operator field is asserted to
        // carry.
        server = SykcSupport.startServer("jiance");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aTestLogByEyeIsSavedAndDeleted() throws Exception {
        final SimpleBackActivity activity = open(SimpleBackPage.TEST_SAMPLE2, null).get();
        final View root = enterCode(activity, "SY20240005");
        root.findViewById(R.id.testMethod).performClick();
        // Picks the first entry of the method dialog, which the stored log later shows as 肉眼判读.
        choose(0);
        root.findViewById(R.id.resultEt).performClick();
        // Picks the second entry of the result dialog, which the next line expects to show 阳性.
        choose(1);
        assertEquals("阳性", ((TextView) root.findViewById(R.id.resultEt)).getText().toString());
        // a photo from the camera screen
        root.findViewById(R.id.addPhoto).performClick();
        // Clicking addPhoto starts an activity for result; its intent is taken here so the reply
        // can be matched to it.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        File jpg = File.createTempFile("test", ".jpg");
        Files.write(jpg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // The reply carries the temp file's path in the filePath extra, and the saved log counts
        // it as its one photo.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", jpg.getPath()));
        root.findViewById(R.id.saveBtn).performClick();
        idleUntilToast("提交成功");
        // The log is the first entry in the order's testLogs array in the stub store, read only
        // after the success toast.
        JSONObject log = server.store.find("workOrders", "code", "SY20240005").getJSONArray("testLogs").getJSONObject(0);
        assertEquals("阳性", log.getString("testResult"));
        assertEquals("肉眼判读", log.getString("testMethod"));
        assertEquals("jiance", log.getString("operator"));
        assertEquals(1, log.getJSONArray("photos").size());

        final SimpleBackActivity again = open(SimpleBackPage.TEST_SAMPLE2, null).get();
        View view = enterCode(again, "SY20240005");
        // Reopening a code that already has a saved log hides the save button.
        assertEquals(View.GONE, view.findViewById(R.id.saveBtn).getVisibility());
        view.findViewById(R.id.delteBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        // log is the object read before the delete; the test expects its testResult to read null
        // once the delete has gone through.
        assertNull(log.getString("testResult"));
    }

    @Test
    public void savingWithNoItemChosenAsksForTheSample() throws Exception {
        // a received sample offering two items; the item picker is closed without a choice
        JSONArray items = server.store.find("workOrders", "code", "SY20240001").getJSONObject("receiveLog").getJSONArray("items");
        // With two items marked isCheck, the code lookup opens an item picker, which the test
        // waits for and cancels.
        items.getJSONObject(0).put("isCheck", true);
        items.getJSONObject(1).put("isCheck", true);
        SimpleBackActivity activity = open(SimpleBackPage.TEST_SAMPLE2, null).get();
        View root = page(activity).getView();
        ((EditText) root.findViewById(R.id.cyCodeEt)).setText("SY20240001");
        // enterCode would wait for the item text, so this waits for the picker dialog to show
        // instead.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        ShadowDialog.getLatestDialog().cancel();
        root.findViewById(R.id.testMethod).performClick();
        choose(0);
        root.findViewById(R.id.resultEt).performClick();
        choose(1);
        root.findViewById(R.id.saveBtn).performClick();
        // No item was chosen, so the save is refused with the toast asking to scan for the sample.
        assertEquals("请扫描获取样本信息", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSampleNotYetReceivedIsReportedSo() throws Exception {
        // Without receiveLog the order counts as not yet received, and the lookup ends in that
        // toast.
        server.store.find("workOrders", "code", "SY20240001").remove("receiveLog");
        SimpleBackActivity activity = open(SimpleBackPage.TEST_SAMPLE2, null).get();
        ((EditText) page(activity).getView().findViewById(R.id.cyCodeEt)).setText("SY20240001");
        idleUntilToast("样品尚未收样");
    }

    @Test
    public void theColloidalGoldReaderGivesTheResult() throws Exception {
        // Adds a second method to the static list so choose(1) picks the reader; the finally block
        // removes it so later tests see the list unchanged.
        SysConst.testMethod.add("MZ3100胶体金读数仪");
        InstrumentStandIn reader = InstrumentStandIn.add(MAC, "MZ3100", 1);
        reader.setGoldResults("-3");
        GotyeService.setDefaultCheckDevice3(RuntimeEnvironment.getApplication(), MAC);
        try {
            SimpleBackActivity activity = open(SimpleBackPage.TEST_SAMPLE2, null).get();
            final View root = enterCode(activity, "SY20240006");
            // not yet connected: the reader is connected first, then the method is chosen again
            root.findViewById(R.id.testMethod).performClick();
            choose(1);
            idleUntilToast("蓝牙连接成功");
            root.findViewById(R.id.testMethod).performClick();
            // Chosen again once connected, this time the reading is taken and written into the
            // result field.
            choose(1);
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ((TextView) root.findViewById(R.id.resultEt)).getText().length() > 0;
                }
            });
            assertEquals("阳性", ((TextView) root.findViewById(R.id.resultEt)).getText().toString());
        } finally {
            SysConst.testMethod.remove("MZ3100胶体金读数仪");
            InstrumentStandIn.reset();
        }
    }

    /**
     * Types the code, then waits until the item field is filled, the sign that the lookup has
     * answered; returns the page's root view.
     */
    private static View enterCode(SimpleBackActivity activity, String code) throws Exception {
        final View root = page(activity).getView();
        ((EditText) root.findViewById(R.id.cyCodeEt)).setText(code);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) root.findViewById(R.id.jcItem)).getText().length() > 0;
            }
        });
        return root;
    }

    /**
     * Clicks the row at position in the latest dialog's list, passing the position as the id too;
     * this assumes that dialog has a dialog_list ListView.
     */
    private static void choose(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
        list.performItemClick(null, position, position);
    }
}
