/*
 * Runs the testing list page against the stub server. setUp dates two orders today; the test waits
 * for them to load, searches by sample name, filters by result, opens a log row and a card, and
 * finally opens the instrument popup. Each click that starts a page is checked through the intent
 * Robolectric records. That intent is then built into its own SimpleBackActivity to check what the
 * page shows. getNextStartedActivity removes the intent it returns, so intents are read in the
 * order they were started.
 */
package com.veltavio.fastcheck.jc;

import static com.veltavio.fastcheck.jc.JcTestSupport.idleUntil;
import static com.veltavio.fastcheck.jc.JcTestSupport.open;
import static com.veltavio.fastcheck.jc.JcTestSupport.page;
import static com.veltavio.fastcheck.jc.JcTestSupport.texts;
import static com.veltavio.fastcheck.jc.NcyFragmentTest.findNth;
import static com.veltavio.fastcheck.jc.NcyFragmentTest.pick;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.bean.DeviceBean;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * JC_SAMPLE: today's work orders with the result filter; a card opens JC_VIEW (the order and its
 * test logs), a tested log opens TEST_SAMPLE, the right button offers the instrument pages.
 */
@RunWith(RobolectricTestRunner.class)
public class JcListFragmentTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("jiance");
        // Stamping both orders with the current time makes them the two the list is expected to
        // show; the count of 2 below depends on it.
        String today = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (String code : new String[]{"SY20240003", "SY20240005"}) {
            server.store.find("workOrders", "code", code).getJSONObject("collectionLog").put("collectDate", today);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void workOrdersAreListedFilteredAndOpened() throws Exception {
        SimpleBackActivity activity = open(SimpleBackPage.JC_SAMPLE, null).get();
        final JcListFragment list = (JcListFragment) page(activity);
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // list.list holds the fragment's loaded rows; its size is polled because loading
                // answers on the looper.
                return list.list.size() == 2;
            }
        });
        // tv_num shows the row count as text.
        assertEquals("2", ((TextView) list.getView().findViewById(R.id.tv_num)).getText().toString());

        // search by sample name, then cleared
        ((EditText) list.getView().findViewById(R.id.mEditText)).setText("菠菜");
        list.getView().findViewById(R.id.searchBtn).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.list.size() == 1 && list.list.get(0).getCode().equals("SY20240005");
            }
        });
        // a search with no rows shows the count 0
        ((EditText) list.getView().findViewById(R.id.mEditText)).setText("无此样品");
        list.getView().findViewById(R.id.searchBtn).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.list.isEmpty();
            }
        });
        // An empty search still updates the count, here to 0.
        assertEquals("0", ((TextView) list.getView().findViewById(R.id.tv_num)).getText().toString());
        // Clearing the search loads both orders again.
        list.getView().findViewById(R.id.ivClear).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.list.size() == 2;
            }
        });

        // Spinner position 2 is the positive filter, which leaves only SY20240003.
        pick(list.getView(), R.id.spinner).performItemClick(2);// 阳性
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.list.size() == 1 && list.list.get(0).getCode().equals("SY20240003");
            }
        });
        RecyclerView recycler = (RecyclerView) findNth(list.getView(), R.id.recycleView, 0);
        // Robolectric does not lay out views by itself, so the recycler is measured and laid out
        // at a fixed size; without this it has no child rows for findNth or getChildAt to find.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);

        // the tested log row opens TEST_SAMPLE for that log
        ((View) findNth(recycler, R.id.itemName, 0).getParent()).performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        // Reading the intent removes it, so the next read below gets the JC_VIEW intent.
        Intent testSample = shadowOf(activity).getNextStartedActivity();
        assertEquals("TEST_SAMPLE", testSample.getStringExtra(SimpleBackActivity.BUNDLE_KEY_PAGE));
        // Built from the recorded intent, the page shows that log's result and hides the save
        // button for it.
        SimpleBackActivity log = Robolectric.buildActivity(SimpleBackActivity.class, testSample).setup().get();
        final View logView = page(log).getView();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) logView.findViewById(R.id.resultEt)).getText().toString().equals("阳性");
            }
        });
        assertEquals(View.GONE, logView.findViewById(R.id.saveBtn).getVisibility());

        // the card opens JC_VIEW with the order and its test logs
        recycler.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("JC_VIEW", view.getStringExtra(SimpleBackActivity.BUNDLE_KEY_PAGE));
        SimpleBackActivity result = Robolectric.buildActivity(SimpleBackActivity.class, view).setup().get();
        View resultView = page(result).getView();
        assertEquals("宽叶韭菜", ((TextView) resultView.findViewById(R.id.cyNameTvThree)).getText().toString());
        // The single test log, shown as result and ratio together.
        assertEquals(Collections.singletonList("阳性 62.5%"), texts(resultView, R.id.itemResult));
        // a positive sample not yet destroyed: the destroy section says so
        assertEquals(View.VISIBLE, resultView.findViewById(R.id.destory_layout).getVisibility());
        assertEquals(View.VISIBLE, resultView.findViewById(R.id.no_destory_layout).getVisibility());

        // bound instruments: the right button offers 农药残留 → NCY
        DeviceBean mz = new DeviceBean();
        mz.setAlias("2800");
        AppContext.getInstance().setDeiviceList(Collections.singletonList(mz));
        activity.findViewById(R.id.title_right_iv).performClick();
        // The popup is reached through the fragment's private dialog field and that object's
        // window field, because neither is exposed.
        Object dialog = ReflectionHelpers.getField(list, "dialog");
        View popup = ((PopupWindow) ReflectionHelpers.getField(dialog, "window")).getContentView();
        popup.findViewById(R.id.one).performClick();
        assertEquals("NCY", shadowOf(activity).getNextStartedActivity().getStringExtra(SimpleBackActivity.BUNDLE_KEY_PAGE));
    }
}
