/*
 * Tests the paging of BaseRecycleViewFragment and the states and footer of RecycleBaseAdapter
 * through PagedList. PagedList is a subclass whose sendRequestData only records the requested
 * page, and whose reply and fail feed the fragment's own response handler. Each test alternates a
 * fragment action (adding the fragment, loadMore, refresh, a click), a check of requestedPages, a
 * reply or failure, and a check of the adapter state, the footer text or the EmptyLayout state.
 * Committing the fragment in setUp already records the request for page 0.
 */
package com.veltavio.fastcheck.nav;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.ui.EmptyLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Paging of the list pages (BaseRecycleViewFragment) and the footer row of RecycleBaseAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ListPagingTest {

    /** A list page whose requests are answered by the test. */
    public static class PagedList extends BaseRecycleViewFragment {
        /**
         * mCurrentPage at each sendRequestData call, in call order. Entry 0 comes from the
         * fragment being added.
         */
        final List<Integer> requestedPages = new ArrayList<>();

        RecycleBaseAdapter adapter() {
            return mAdapter;
        }

        @Override
        protected void getParams() {
            getDate("", "");
        }

        @Override
        protected RecycleBaseAdapter getListAdapter() {
            // Every row is a bare TextView bound to a String from _data, which matches the Strings
            // that analyticalResult parses.
            return new RecycleBaseAdapter() {
                @Override
                protected View onCreateItemView(ViewGroup parent, int viewType) {
                    return new TextView(parent.getContext());
                }

                @Override
                protected ViewHolder onCreateItemViewHolder(View view, int viewType) {
                    return new ViewHolder(viewType, view);
                }

                @Override
                protected void onBindItemViewHolder(ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText((String) _data.get(position));
                }
            };
        }

        @Override
        protected List<?> analyticalResult(String string) {
            return JSON.parseArray(string, String.class);
        }

        @Override
        protected void sendRequestData() {
            requestedPages.add(mCurrentPage);
        }

        /**
         * Builds rows "row0" through "row(rows-1)" and passes them as JSON to onSuccess, the same
         * path a server answer takes. Going by the first test, 15 rows keep loading on while 3 end
         * the list.
         */
        void reply(int rows) {
            List<String> page = new ArrayList<>();
            for (int i = 0; i < rows; i++) {
                page.add("row" + i);
            }
            getResponseHandler().onSuccess(JSON.toJSONString(page));
        }

        void fail() {
            getResponseHandler().onFailure("");
        }
    }

    private PagedList page;
    private RecycleBaseAdapter adapter;

    @Before
    public void setUp() {
        // commitNow creates the fragment and its view synchronously, so the first request is
        // recorded and mAdapter is set when setUp reads it.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        page = new PagedList();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        adapter = page.adapter();
    }

    /** The footer row as the list shows it (null when there is none). */
    private TextView footer() {
        int last = adapter.getItemCount() - 1;
        if (last < 0 || adapter.getItemViewType(last) == 0) {
            return null;
        }
        ViewGroup parent = (ViewGroup) page.getView();
        RecycleBaseAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(last));
        adapter.onBindViewHolder(holder, last);
        return (TextView) holder.itemView;
    }

    private EmptyLayout errorLayout() {
        return (EmptyLayout) page.getView().findViewById(R.id.error_layout);
    }

    @Test
    public void fullPagesAskForMoreUntilAShortPageEndsTheList() {
        assertEquals(1, page.requestedPages.size());
        // Fifteen rows make a full page, so the adapter expects more and its footer shows the
        // loading text.
        page.reply(15);
        assertEquals(RecycleBaseAdapter.STATE_LOAD_MORE, adapter.getState());
        assertEquals("加载中…", footer().getText().toString());

        // loadMore asks for page 1.
        page.loadMore();
        assertEquals(Integer.valueOf(1), page.requestedPages.get(1));
        // A 3-row page is short, so the list ends at 15 + 3 = 18 rows.
        page.reply(3);
        assertEquals(18, adapter.getDataSize());
        assertEquals(RecycleBaseAdapter.STATE_NO_MORE, adapter.getState());
        assertEquals("已加载全部", footer().getText().toString());
        // With the list ended, loadMore sends nothing and the request count stays at 2.
        page.loadMore();
        assertEquals(2, page.requestedPages.size());

        // refresh starts again from page 0 and replaces the data. 3 rows is less than one page, so
        // there is no footer.
        page.refresh();
        page.reply(3);
        assertEquals(3, adapter.getDataSize());
        assertEquals(RecycleBaseAdapter.STATE_LESS_ONE_PAGE, adapter.getState());
        assertEquals(null, footer());

        // An empty first page switches the error layout to NODATA.
        page.refresh();
        page.reply(0);
        assertEquals(EmptyLayout.NODATA, errorLayout().getErrorState());
    }

    @Test
    public void aFailedNextPageOffersARetryThatReloadsFromTheStart() {
        page.reply(15);
        page.loadMore();
        page.fail();
        assertEquals(RecycleBaseAdapter.STATE_NETWORK_ERROR, adapter.getState());
        TextView retry = footer();
        assertEquals("加载失败，点击重试", retry.getText().toString());
        retry.performClick();
        // The retry starts over at page 0 rather than repeating page 1.
        assertEquals(RecycleBaseAdapter.STATE_LOADING, adapter.getState());
        assertEquals(Integer.valueOf(0), page.requestedPages.get(page.requestedPages.size() - 1));
    }

    @Test
    public void aFailedNextPageIsAskedForAgainByTheNextLoadMore() {
        // The failure leaves the current page at 1, so the next loadMore asks for page 1 again,
        // giving requests 0, 1, 1.
        page.reply(15);
        page.loadMore();
        page.fail();
        page.loadMore();
        assertEquals(Arrays.asList(0, 1, 1), page.requestedPages);
    }

    @Test
    public void aFailedFirstPageShowsTheErrorLayoutWhichRetries() {
        page.fail();
        // Idling lets main-looper work posted by the failure run before the error layout is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(EmptyLayout.NETWORK_ERROR, errorLayout().getErrorState());
        errorLayout().performClick();
        assertEquals(EmptyLayout.NETWORK_LOADING, errorLayout().getErrorState());
        // Clicking the error layout sends one more request.
        assertEquals(2, page.requestedPages.size());
    }
}
