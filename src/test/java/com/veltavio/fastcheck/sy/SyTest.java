package com.veltavio.fastcheck.sy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Receiving samples: receive one with the items to test, refuse another with a reason. */
@RunWith(RobolectricTestRunner.class)
public class SyTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("shouyang");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static LinearLayout items(Activity rec) {
        return (LinearLayout) rec.findViewById(R.id.itemsLayout);
    }

    @Test
    public void aScannedSampleIsReceivedWithTheCheckedItemsAndAnotherRefusedWithAReason() throws Exception {
        final Activity rec = SykcSupport.page(SimpleBackPage.REC_SAMPLE, null);
        SykcSupport.scan("SY20240001");
        SykcSupport.waitFor(() -> items(rec).getChildCount() == 2);
        rec.findViewById(R.id.receive).performClick();
        assertEquals("请选择检测项目", ShadowToast.getTextOfLatestToast());
        ((CheckBox) items(rec).getChildAt(1)).setChecked(true);
        rec.findViewById(R.id.receive).performClick();
        SykcSupport.waitFor(rec::isFinishing);
        JSONObject wo = server.store.find("workOrders", "code", "SY20240001");
        assertEquals(1, wo.getJSONObject("receiveLog").getIntValue("result"));
        assertEquals("shouyang", wo.getJSONObject("receiveLog").getString("operator"));
        assertEquals(1, wo.getJSONArray("testLogs").size());
        assertEquals("氨基甲酸酯类农药", wo.getJSONArray("testLogs").getJSONObject(0).getString("testItemName"));

        Bundle args = new Bundle();
        args.putString("code", "SY20240002");
        final Activity refuse = SykcSupport.page(SimpleBackPage.REC_SAMPLE, args);
        SykcSupport.waitFor(() -> items(refuse).getChildCount() == 1);
        refuse.findViewById(R.id.refuse).performClick();
        assertEquals("请输入拒收原因", ShadowToast.getTextOfLatestToast());
        refuse.findViewById(R.id.refuseReasonTv).performClick();
        SykcSupport.answerEditText(refuse, "样品包装破损");
        refuse.findViewById(R.id.refuse).performClick();
        SykcSupport.waitFor(refuse::isFinishing);
        wo = server.store.find("workOrders", "code", "SY20240002");
        assertEquals(0, wo.getJSONObject("receiveLog").getIntValue("result"));
        assertEquals("样品包装破损", wo.getString("refuseReason"));
        assertTrue(wo.getJSONArray("testLogs").isEmpty());
    }

    @Test
    public void anUnknownCodeFindsNothing() throws Exception {
        final Activity rec = SykcSupport.page(SimpleBackPage.REC_SAMPLE, null);
        SykcSupport.scan("SY20249999");
        SykcSupport.waitFor(() -> "未查询到样品信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, items(rec).getChildCount());
        rec.findViewById(R.id.receive).performClick();
        assertEquals("请先扫码，获取样品信息", ShadowToast.getTextOfLatestToast());
        assertFalse(rec.isFinishing());
    }
}
