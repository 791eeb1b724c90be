/*
 * Renders each SampleOrigin in the shared list_cell_select row, showing only its origin name.
 */
package com.veltavio.fastcheck.cy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.db.SampleOrigin;

/**
 * 样品来源选择列表
 */
public class SelectSampleOriginAdapter extends BaseListAdapter {

    public SelectSampleOriginAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when there is no recycled view to reuse; a reused view
            // just gets new text.
            convertView = mInflater.inflate(R.layout.list_cell_select, null);
        }
        // The adapter's list must hold SampleOrigin objects; any other type makes this cast throw.
        SampleOrigin item = (SampleOrigin) list.get(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(item.getOriginName());
        return convertView;
    }
}
