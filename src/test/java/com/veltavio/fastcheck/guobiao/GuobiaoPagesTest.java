/*
 * Walks two pages against a test server started for "admin": the local standards list and the
 * server-backed curve list. The standards test waits for the list adapter, then checks the row
 * count, the numbered row text and the text dialog a row click opens. The curve test opens one
 * server item's details and its curve dialog, then the local curve list and the editor intents its
 * Add and Edit buttons start. The last test fills the server with fifteen near-identical items and
 * checks that loading more does not grow the list.
 */
package com.veltavio.fastcheck.guobiao;

import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.idleUntil;
import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.next;
import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.enter;
import static com.veltavio.fastcheck.technicalsupport.DbTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.technicalsupport.ActItemEdit;
import com.veltavio.fastcheck.technicalsupport.DbTestSupport;
import com.veltavio.fastcheck.technicalsupport.SpinnerOption;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** 国标: the local standards; 国标曲线: the server's test items, one item's details, the local curves. */
@RunWith(RobolectricTestRunner.class)
public class GuobiaoPagesTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and tearDown stops it so the next test can start another.
        server = SykcSupport.startServer("admin");
        main = DbTestSupport.main();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void standardsListValidRowsAndShowTheirText() throws Exception {
        SimpleBackActivity activity = enter(main, R.id.guobiao).get();
        final ListFragment list = (ListFragment) page(activity);
        // The list loads asynchronously, so the test idles the looper until an adapter is set
        // before it reads rows.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getListAdapter() != null;
            }
        });
        ListView lv = list.getListView();
        assertEquals(3, lv.getAdapter().getCount());
        // Each row shows a one-based index followed by the standard's code.
        assertEquals("1 GB/T 5009.199-2003", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
        // Clicking the second row opens an AlertDialog whose message starts with that standard's
        // text.
        lv.performItemClick(lv.getChildAt(1), 1, lv.getAdapter().getItemId(1));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("食品中亚硝酸盐与硝酸盐的测定"));
    }

    @Test
    public void serverCurveOpensItsDetailsAndLocalCurvesOpenTheEditor() throws Exception {
        SimpleBackActivity activity = enter(main, R.id.quxian_mode).get();
        final RecyclerView rv = (RecyclerView) page(activity).getView().findViewById(R.id.recycleView);
        // Waits until at least four rows are laid out, since the item at position 3 is read next.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rv.getChildCount() >= 4;
            }
        });
        View nitrite = rv.findViewHolderForAdapterPosition(3).itemView;
        assertEquals("亚硝酸盐", ((TextView) nitrite.findViewById(R.id.item_item_name)).getText().toString());
        nitrite.performClick();

        // The click starts another SimpleBackActivity that holds the item's detail page.
        SimpleBackActivity item = next(activity, SimpleBackActivity.class);
        View details = page(item).getView();
        assertEquals("10", text(details, R.id.etLimitLow));
        assertEquals("20", text(details, R.id.etLimitHigh));
        assertEquals("1.0", text(details, R.id.etTitration));
        assertEquals("900", text(details, R.id.etReactionTime));
        assertEquals("mg/kg", text(details, R.id.spUnit));
        assertEquals("4", text(details, R.id.etPointNum));
        assertEquals(4, ((ListView) details.findViewById(R.id.lv_points)).getAdapter().getCount());
        // The wavelength spinner must have the item's value selected, not just contain it.
        assertEquals("550", ((Spinner) details.findViewById(R.id.spWavelength)).getSelectedItem().toString());
        // the title's right button shows the item's curve; 关闭 hides it
        item.findViewById(R.id.title_right_iv).performClick();
        Dialog curve = ShadowDialog.getLatestDialog();
        assertTrue(curve.isShowing() && curve.findViewById(R.id.chartPoints) != null);
        curve.findViewById(R.id.btnCurveClose).performClick();
        // The close button must dismiss the same dialog that the title button opened.
        assertFalse(curve.isShowing());

        // the curve list's right button: the local curves, whose Add opens the editor for a new item
        activity.findViewById(R.id.title_right_iv).performClick();
        SimpleBackActivity local = next(activity, SimpleBackActivity.class);
        ListView items = (ListView) page(local).getView().findViewById(R.id.lv_item);
        assertEquals(2, items.getAdapter().getCount());
        local.findViewById(R.id.btnAdd).performClick();
        Intent edit = shadowOf(local).getNextStartedActivity();
        assertEquals(ActItemEdit.class.getName(), edit.getComponent().getClassName());
        // A new item is passed as an empty-string id, while Edit on an existing row passes a Long.
        assertEquals("", edit.getSerializableExtra("THE_ITEM_ID"));
        // a chosen row's Edit passes its id
        items.getAdapter().getView(1, null, items).performClick();
        local.findViewById(R.id.btnEdit).performClick();
        // The second row is expected to carry item id 2.
        assertEquals(2L, shadowOf(local).getNextStartedActivity().getSerializableExtra("THE_ITEM_ID"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theNextPageRepeatingTheCurvesIsNotAddedAgain() throws Exception {
        // The server's item table is replaced by fifteen copies of its first item, with ids 201 to
        // 215 and every other field cloned.
        JSONArray items = server.store.table("testItems");
        JSONObject first = items.getJSONObject(0);
        items.clear();
        for (int id = 201; id <= 215; id++) {
            JSONObject item = (JSONObject) first.clone();
            item.put("id", id);
            items.add(item);
        }
        SimpleBackActivity activity = enter(main, R.id.quxian_mode).get();
        final BaseRecycleViewFragment list = (BaseRecycleViewFragment) page(activity);
        final RecycleBaseAdapter adapter = (RecycleBaseAdapter) ((RecyclerView) list.getView().findViewById(R.id.recycleView)).getAdapter();
        // The first load must bring in all fifteen items before more are requested.
        idleUntil(() -> adapter.getDataSize() == 15);
        list.loadMore();
        // Stops waiting as soon as the state leaves LOAD_MORE or the size changes, so an appended
        // page fails the size check rather than timing out.
        idleUntil(() -> adapter.getState() != RecycleBaseAdapter.STATE_LOAD_MORE || adapter.getDataSize() != 15);
        // After loading more, the adapter must report that nothing more remains and still hold
        // fifteen rows.
        assertEquals(RecycleBaseAdapter.STATE_NO_MORE, adapter.getState());
        assertEquals(15, adapter.getDataSize());
    }
}
