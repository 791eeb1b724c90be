/*
 * Adds nothing to the support library's divider and passes the orientation straight through to it.
 */
package com.veltavio.fastcheck.ui.decorator;

import android.content.Context;

/**
 * 列表项之间的分隔线（orientation: 0 水平，1 垂直）
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
