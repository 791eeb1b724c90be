/*
 * Renders each MarkBooth in the shared list_cell_select row, showing its market name followed
 * directly by its booth name.
 */
package com.veltavio.fastcheck.cy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.bean.MarkBooth;

/**
 * 摊位选择列表
 */
public class SelectMarkBoothAdapter extends BaseListAdapter {

    public SelectMarkBoothAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when no recycled view is passed in; otherwise the recycled
            // view's text is simply overwritten.
            convertView = mInflater.inflate(R.layout.list_cell_select, null);
        }
        // Every list element must be a MarkBooth, or this cast throws.
        MarkBooth item = (MarkBooth) list.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getMkname() + item.getBoothName());
        return convertView;
    }
}
