/*
 * Renders each Sample in the shared list_cell_select row, showing only its sample name.
 */
package com.veltavio.fastcheck.cy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.db.Sample;

/**
 * 样品选择列表
 */
public class SelectSampleAdapter extends BaseListAdapter {

    public SelectSampleAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse; a reused view
            // just gets new text.
            convertView = mInflater.inflate(R.layout.list_cell_select, null);
        }
        // The adapter's list must hold Sample objects; any other type makes this cast throw.
        Sample item = (Sample) list.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getSampleName());
        return convertView;
    }
}
