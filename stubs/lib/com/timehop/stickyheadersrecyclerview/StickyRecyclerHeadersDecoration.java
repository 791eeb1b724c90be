// Stand-in for sticky-headers-recyclerview's StickyRecyclerHeadersDecoration (com.timehop), no registry serves it.
package com.timehop.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * Decoration for lists with section headers. The project's lists declare no headers
 * (BaseRecycleViewFragment.hasHeader() is false everywhere), so it draws nothing.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

    private final RecyclerView.Adapter adapter;

    public StickyRecyclerHeadersDecoration(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Empty here; the library clears its cached header views.
     */
    public void invalidateHeaders() {
    }
}
