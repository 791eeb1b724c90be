/*
 * Covers the sample-receiving screens against a stub server logged in as "shouyang". It opens the
 * list from the main screen, scans codes through the scanner broadcast, and receives or refuses
 * samples. It then reads back what the server stored and checks the list's filters. Other tests
 * check that per-sample input such as memo and photo is cleared when a new code is scanned, and
 * that an unknown code blocks receiving. Every test needs the server started in setUp, because the
 * screens read its address from the saved user unit.
 */
package com.veltavio.fastcheck.sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Receiving samples: receive one with the items to test, refuse another with a reason. */
@RunWith(RobolectricTestRunner.class)
public class SyTest {

    /**
     * Started fresh per test, so records written by one test never reach another.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("shouyang");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Per the assertions, the items layout holds one child per test item offered for the scanned
     * sample: two for SY20240001, one for SY20240002.
     */
    private static LinearLayout items(Activity rec) {
        return (LinearLayout) rec.findViewById(R.id.itemsLayout);
    }

    /**
     * Rows of the list adapter are WorkOrder objects; the cast fails if the list holds another
     * type.
     */
    private static String codeOf(SyListFragment list, int row) {
        return ((WorkOrder) SykcSupport.item(list, row)).getCode();
    }

    @Test
    public void aSampleIsReceivedAndAnotherRefusedAndEachIsFoundUnderItsFilter() throws Exception {
        Activity page = SykcSupport.fromMain(R.id.sy);
        SyListFragment list = SykcSupport.fragment(page);
        // Waits for the first list reply so later row counts are not read mid-load.
        SykcSupport.rows(list);

        page.findViewById(R.id.title_right_iv).performClick();
        final Activity rec = SykcSupport.next(com.veltavio.fastcheck.SimpleBackActivity.class);
        SykcSupport.scan("SY20240001");
        SykcSupport.waitFor(() -> items(rec).getChildCount() == 2);
        rec.findViewById(R.id.receive).performClick();
        // Receiving with no test item checked is rejected by a toast and must not finish the page.
        assertEquals("请选择检测项目", ShadowToast.getTextOfLatestToast());
        ((CheckBox) items(rec).getChildAt(1)).setChecked(true);
        // a photo from the camera screen goes up with the receive record
        rec.findViewById(R.id.addPhoto).performClick();
        // The add-photo click starts the camera screen for a result; the test answers it with a
        // temp file path in the filePath extra.
        ShadowActivity.IntentForResult camera = shadowOf(rec).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".jpg");
        shadowOf(rec).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("filePath", photo.getPath()));
        // The test expects two children in the image area after one photo is added.
        assertEquals(2, ((LinearLayout) rec.findViewById(R.id.imageArea)).getChildCount());
        rec.findViewById(R.id.receive).performClick();
        // Finishing the page signals that the receive reply came back.
        SykcSupport.waitFor(rec::isFinishing);
        JSONObject wo = server.store.find("workOrders", "code", "SY20240001");
        assertEquals(1, wo.getJSONObject("receiveLog").getIntValue("result"));
        assertEquals("shouyang", wo.getJSONObject("receiveLog").getString("operator"));
        assertEquals(1, wo.getJSONArray("testLogs").size());
        assertEquals("氨基甲酸酯类农药", wo.getJSONArray("testLogs").getJSONObject(0).getString("testItemName"));
        assertTrue(wo.getJSONObject("receiveLog").getJSONArray("photos").getJSONObject(0).getString("filePath").startsWith("http://"));

        page.findViewById(R.id.title_right_iv).performClick();
        // Entering the code in the text field and pressing the search action must load the sample
        // just as a scan does.
        final Activity refuse = SykcSupport.next(com.veltavio.fastcheck.SimpleBackActivity.class);
        ((EditText) refuse.findViewById(R.id.syCodeEt)).setText("SY20240002");
        ((EditText) refuse.findViewById(R.id.syCodeEt)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SykcSupport.waitFor(() -> items(refuse).getChildCount() == 1);
        refuse.findViewById(R.id.refuse).performClick();
        // Refusing without a reason is rejected with a toast, so the reason is then entered
        // through the text-editor screen.
        assertEquals("请输入拒收原因", ShadowToast.getTextOfLatestToast());
        refuse.findViewById(R.id.refuseReasonTv).performClick();
        SykcSupport.answerEditText(refuse, "样品包装破损");
        refuse.findViewById(R.id.refuse).performClick();
        SykcSupport.waitFor(refuse::isFinishing);
        wo = server.store.find("workOrders", "code", "SY20240002");
        assertEquals(0, wo.getJSONObject("receiveLog").getIntValue("result"));
        assertEquals("样品包装破损", wo.getString("refuseReason"));
        // A refused sample is stored with result 0 and no test logs.
        assertTrue(wo.getJSONArray("testLogs").isEmpty());

        // today's list: both, newest first; then each under its filter
        assertEquals(2, SykcSupport.rows(list));
        assertEquals("SY20240002", codeOf(list, 0));
        SykcSupport.pickSpinner(list, 1);
        assertEquals(1, SykcSupport.rows(list));
        assertEquals("SY20240001", codeOf(list, 0));
        SykcSupport.pickSpinner(list, 2);
        assertEquals(1, SykcSupport.rows(list));
        assertEquals("SY20240002", codeOf(list, 0));

        // a card opens the receive page of its sample
        list.onItemClick(null, 0);
        final Activity again = SykcSupport.next(com.veltavio.fastcheck.SimpleBackActivity.class);
        SykcSupport.waitFor(() -> items(again).getChildCount() == 1);
        // Reopening a refused sample shows the stored refuse reason.
        assertEquals("样品包装破损", ((TextView) again.findViewById(R.id.refuseReasonTv)).getText().toString());
    }

    @Test
    public void theMemoAndPhotoOfTheSampleScannedBeforeAreNotSentWithTheNextOne() throws Exception {
        // Opens the receive page directly, bypassing the main screen and list.
        final Activity rec = SykcSupport.page(SimpleBackPage.REC_SAMPLE, null);
        SykcSupport.scan("SY20240001");
        SykcSupport.waitFor(() -> items(rec).getChildCount() == 2);
        rec.findViewById(R.id.addPhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(rec).getNextStartedActivityForResult();
        shadowOf(rec).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("filePath", File.createTempFile("photo", ".jpg").getPath()));
        rec.findViewById(R.id.memoTv).performClick();
        SykcSupport.answerEditText(rec, "样品新鲜");

        // Scanning a second code on the same page must reset the photo and memo entered for the
        // first one.
        SykcSupport.scan("SY20240002");
        SykcSupport.waitFor(() -> items(rec).getChildCount() == 1);
        rec.findViewById(R.id.refuseReasonTv).performClick();
        SykcSupport.answerEditText(rec, "样品包装破损");
        rec.findViewById(R.id.refuse).performClick();
        SykcSupport.waitFor(rec::isFinishing);
        JSONObject log = server.store.find("workOrders", "code", "SY20240002").getJSONObject("receiveLog");
        assertTrue(log.getJSONArray("photos").isEmpty());
        // The memo is sent as an empty string, not omitted.
        assertEquals("", log.getString("memo"));
    }

    @Test
    public void anUnknownCodeFindsNothing() throws Exception {
        final Activity rec = SykcSupport.page(SimpleBackPage.REC_SAMPLE, null);
        SykcSupport.scan("SY20249999");
        // The toast is the only sign the lookup finished, since no items appear.
        SykcSupport.waitFor(() -> "未查询到样品信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, items(rec).getChildCount());
        rec.findViewById(R.id.receive).performClick();
        assertEquals("请先扫码，获取样品信息", ShadowToast.getTextOfLatestToast());
        // Receive stays blocked until a sample is loaded, and the page stays open.
        assertFalse(rec.isFinishing());
    }
}
