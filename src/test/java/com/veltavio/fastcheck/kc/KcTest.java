/*
 * Exercises the warehouse pages against a stub server seeded for the warehouse. The tests drive
 * the stock-in, stock-out and product screens through their views, then read the server's tables
 * to see what was stored. Each screen is reached from the warehouse page's title button and a
 * dialog choice. Code lookups and the warehouse list arrive asynchronously, so the tests wait for
 * visible text or fields before acting. The seed holds KC10001 with no stock in warehouse 1,
 * KC10002 with 10 in warehouse 2, and KC10003 split 4 and 6 over warehouses 1 and 2.
 */
package com.veltavio.fastcheck.kc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.bean.Product;
import com.veltavio.fastcheck.bean.WareHouseLog;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The warehouse: stock in, stock out (never more than the stock), the log and the products. */
@RunWith(RobolectricTestRunner.class)
public class KcTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A new stub server is started for every test and stopped again in tearDown.
        server = SykcSupport.startServer("cangku");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static TextView text(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    /** Opens 入库/出库/库存 from the warehouse page's right button. */
    private static Activity open(Activity kc, int action) {
        // Dialog item 0 opens stock in, 1 stock out and 2 the product list; the screen returned is
        // the next SimpleBackActivity started.
        kc.findViewById(R.id.title_right_iv).performClick();
        SykcSupport.pickDialogItem(action);
        return SykcSupport.next(com.veltavio.fastcheck.SimpleBackActivity.class);
    }

    private int stock(String code, int wareHouseId) {
        // Only the stock row for the given warehouse counts, and a code with no row there reads as
        // 0, the same as an empty stock.
        for (JSONObject row : server.store.findAll("stock", "code", code)) {
            if (row.getIntValue("wareHouseId") == wareHouseId) {
                return row.getIntValue("count");
            }
        }
        return 0;
    }

    @Test
    public void aMoveDatedYesterdayIsShownAsYesterday() throws Exception {
        // 86400000 ms is one day back from now, formatted as a bare yyyy-MM-dd date with no time.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        server.store.table("wareHouseLogs").add(new JSONObject().fluentPut("id", 1).fluentPut("code", "KC10001")
                .fluentPut("name", "农残速测试剂盒").fluentPut("action", 1).fluentPut("count", 5).fluentPut("wareHouseId", 1)
                .fluentPut("dateTime", yesterday));
        Activity kc = SykcSupport.fromMain(R.id.kc);
        assertEquals(1, SykcSupport.rows((KcFragment) SykcSupport.fragment(kc)));
        // Idling the main looper lets the list lay out its row views before child 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = (ViewGroup) kc.findViewById(R.id.recycleView);
        assertEquals("昨天", ((TextView) rows.getChildAt(0).findViewById(R.id.dateTime)).getText().toString());
    }

    @Test
    public void stockInFiveAndOutTwoLeavesThreeAndLogsBothMoves() throws Exception {
        Activity kc = SykcSupport.fromMain(R.id.kc);
        KcFragment log = SykcSupport.fragment(kc);
        assertEquals(0, SykcSupport.rows(log));

        final Activity rk = open(kc, 0);
        ((EditText) rk.findViewById(R.id.syCodeEt)).setText("KC10001");
        // The product name appearing shows the code lookup has answered before the form is
        // submitted.
        SykcSupport.waitFor(() -> "农残速测试剂盒".equals(text(rk, R.id.syNameTv).getText().toString()));
        submitStockIn(rk, "5");
        SykcSupport.waitFor(rk::isFinishing);
        // The 5 lands in warehouse 1, the first entry of the warehouse dialog.
        assertEquals(5, stock("KC10001", 1));

        final Activity ck = open(kc, 1);
        ((EditText) ck.findViewById(R.id.syCodeEt)).setText("KC10001");
        // Once the code is found, the stock-out screen fills in the warehouse and shows its stock.
        SykcSupport.waitFor(() -> "一号仓库".equals(text(ck, R.id.wareHouseTv).getText().toString()));
        assertEquals("5", text(ck, R.id.countTv).getText().toString());
        ((EditText) ck.findViewById(R.id.countEt)).setText("2");
        ck.findViewById(R.id.submit).performClick();
        SykcSupport.waitFor(ck::isFinishing);
        // 5 in minus 2 out leaves 3 in warehouse 1.
        assertEquals(3, stock("KC10001", 1));

        // both moves in the log, newest first (the log page refreshed on freshlog)
        assertEquals(2, SykcSupport.rows(log));
        // Row 0 is the later stock out, and row 1 the stock in, whose action is 1.
        WareHouseLog out = SykcSupport.item(log, 0);
        WareHouseLog in = SykcSupport.item(log, 1);
        assertEquals(2, out.getCount());
        assertEquals(5, in.getCount());
        assertEquals(1, in.getAction());

        Activity products = open(kc, 2);
        KcProductFragment list = SykcSupport.fragment(products);
        int n = SykcSupport.rows(list);
        boolean found = false;
        // The product list's order is not relied on; every row is scanned for KC10001.
        for (int i = 0; i < n; i++) {
            Product p = SykcSupport.item(list, i);
            if ("KC10001".equals(p.getCode())) {
                assertEquals(3, p.getCount());
                found = true;
            }
        }
        assertTrue(found);
    }

    @Test
    public void stockOutOfMoreThanTheStockOrOfAnUnknownCodeIsRefused() throws Exception {
        Activity kc = SykcSupport.page(SimpleBackPage.KC, null);
        final Activity ck = open(kc, 1);
        ((EditText) ck.findViewById(R.id.syCodeEt)).setText("KC10002");
        SykcSupport.waitFor(() -> "10".equals(text(ck, R.id.countTv).getText().toString()));
        SykcSupport.waitFor(() -> "二号仓库".equals(text(ck, R.id.wareHouseTv).getText().toString()));
        ck.findViewById(R.id.submit).performClick();
        // An empty count is refused before any comparison with the stock.
        assertEquals("请输入出库数量", ShadowToast.getTextOfLatestToast());
        ((EditText) ck.findViewById(R.id.countEt)).setText("11");
        ck.findViewById(R.id.submit).performClick();
        // 11 against a stock of 10 is refused; the screen stays open and the server's stock is
        // untouched.
        assertEquals("出库数量不能大于库存数量", ShadowToast.getTextOfLatestToast());
        assertFalse(ck.isFinishing());
        assertEquals(10, stock("KC10002", 2));

        ((EditText) ck.findViewById(R.id.syCodeEt)).setText("KC99999");
        // An unknown code clears the name and count left over from KC10002.
        SykcSupport.waitFor(() -> "未查询到库存信息".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(ck, R.id.syNameTv).getText().toString());
        assertEquals("", text(ck, R.id.countTv).getText().toString());
    }

    /** A code typed after a known one goes in without the known one's name. */
    @Test
    public void stockInOfANewCodeAfterAKnownOneKeepsNoEarlierName() throws Exception {
        Activity kc = SykcSupport.page(SimpleBackPage.KC, null);
        final Activity rk = open(kc, 0);
        ((EditText) rk.findViewById(R.id.syCodeEt)).setText("KC10001");
        SykcSupport.waitFor(() -> "农残速测试剂盒".equals(text(rk, R.id.syNameTv).getText().toString()));
        ((EditText) rk.findViewById(R.id.syCodeEt)).setText("KC20001");
        submitStockIn(rk, "3");
        SykcSupport.waitFor(rk::isFinishing);
        assertEquals(3, stock("KC20001", 1));
        // The product created for KC20001 has an empty name, not the name looked up for KC10001.
        assertEquals("", server.store.find("products", "code", "KC20001").getString("name"));
    }

    /** A count too large for a number is refused on the stock-in screen, which stays open. */
    @Test
    public void stockInOfACountTooLargeIsRefused() throws Exception {
        Activity kc = SykcSupport.page(SimpleBackPage.KC, null);
        final Activity rk = open(kc, 0);
        ((EditText) rk.findViewById(R.id.syCodeEt)).setText("KC10001");
        // 99999999999 is beyond the int maximum of 2147483647, so it cannot be taken as a count
        // and gets the same toast as an empty one.
        submitStockIn(rk, "99999999999");
        assertEquals("请输入入库数量", ShadowToast.getTextOfLatestToast());
        assertFalse(rk.isFinishing());
        assertEquals(0, stock("KC10001", 1));
    }

    /** The warehouse list (its own request) has arrived, so the warehouse dialog has rows. */
    private static void waitForWarehouses(Activity page) throws Exception {
        final Object fragment = SykcSupport.fragment(page);
        // The fragment's private warehouses list is read by reflection; while it is empty the
        // warehouse dialog has no row to pick.
        SykcSupport.waitFor(() -> !((List<?>) ReflectionHelpers.getField(fragment, "warehouses")).isEmpty());
    }

    /** On the stock-in screen: the first warehouse, the count, the unit 盒, then 提交. */
    private static void submitStockIn(Activity rk, String count) throws Exception {
        // Order matters: the warehouse list must have loaded before its dialog is opened and item
        // 0 picked.
        waitForWarehouses(rk);
        rk.findViewById(R.id.wareHouseTv).performClick();
        SykcSupport.pickDialogItem(0);
        ((EditText) rk.findViewById(R.id.countEt)).setText(count);
        rk.findViewById(R.id.unit).performClick();
        // The unit is typed into a text dialog opened by the unit view.
        SykcSupport.answerEditText(rk, "盒");
        rk.findViewById(R.id.submit).performClick();
    }

    /** In several warehouses the stock shows once one is picked; until then nothing may leave. */
    @Test
    public void stockInSeveralWarehousesIsCheckedPerWarehouse() throws Exception {
        Activity kc = SykcSupport.page(SimpleBackPage.KC, null);
        final Activity ck = open(kc, 1);
        ((EditText) ck.findViewById(R.id.syCodeEt)).setText("KC10003");
        // Until a warehouse is picked, the count field shows a several-warehouses text instead of
        // a number, and submitting is refused.
        SykcSupport.waitFor(() -> text(ck, R.id.countTv).getText().toString().startsWith("多个仓库"));
        ((EditText) ck.findViewById(R.id.countEt)).setText("1");
        ck.findViewById(R.id.submit).performClick();
        assertEquals("请选择仓库", ShadowToast.getTextOfLatestToast());

        waitForWarehouses(ck);
        ck.findViewById(R.id.wareHouseTv).performClick();
        SykcSupport.pickDialogItem(0);
        // Item 0 is warehouse 1 with 4, so 5 is too many; item 1 is warehouse 2 with 6.
        assertEquals("4", text(ck, R.id.countTv).getText().toString());
        ((EditText) ck.findViewById(R.id.countEt)).setText("5");
        ck.findViewById(R.id.submit).performClick();
        assertEquals("出库数量不能大于库存数量", ShadowToast.getTextOfLatestToast());

        ck.findViewById(R.id.wareHouseTv).performClick();
        SykcSupport.pickDialogItem(1);
        assertEquals("6", text(ck, R.id.countTv).getText().toString());
        // The 5 typed earlier is still in the field, so warehouse 2 goes from 6 to 1 while
        // warehouse 1 keeps its 4.
        ck.findViewById(R.id.submit).performClick();
        SykcSupport.waitFor(ck::isFinishing);
        assertEquals(1, stock("KC10003", 2));
        assertEquals(4, stock("KC10003", 1));
    }
}
