/*
 * Renders each SampleType in the shared list_cell_select row, showing only its type name.
 */
package com.veltavio.fastcheck.cy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.db.SampleType;

/**
 * 样品类型选择列表
 */
public class SelectSampleTypeAdapter extends BaseListAdapter {

    public SelectSampleTypeAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse; a reused view
            // just gets new text.
            convertView = mInflater.inflate(R.layout.list_cell_select, null);
        }
        // The adapter's list must hold SampleType objects; any other type makes this cast throw.
        SampleType item = (SampleType) list.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getTypeName());
        return convertView;
    }
}
