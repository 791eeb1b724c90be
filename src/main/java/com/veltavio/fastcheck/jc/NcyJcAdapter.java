/*
 * Shows one ClothBoards name per row. setDate swaps in a new list together with a ctrlindex string
 * and redraws. The views are recycled through a tagged ViewHolder in the same way as the other
 * board adapters.
 */
package com.veltavio.fastcheck.jc;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;

import java.util.List;

public class NcyJcAdapter extends BaseListAdapter {

    private Handler handler;

    public NcyJcAdapter(Context context, Handler handler) {
        super(context);
        this.handler = handler;
    }

    private String ctrlindex;

    /**
     * Replaces the backing list by reference and triggers a full redraw. Later changes to the
     * caller's list show up on the next redraw.
     */
    public void setDate(List<ClothBoards> list, String ctrlindex) {
        this.list = list;
        this.ctrlindex = ctrlindex;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // As in the other board adapters, an untagged recycled view is inflated again.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.fragment_jc_ncy_cell, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ClothBoards cb = (ClothBoards) list.get(position);

        holder.name.setText(cb.getName());
        return convertView;
    }


    /**
     * Looks up the name, sampleName and result TextViews once per inflated row.
     */
    static class ViewHolder {
        TextView name, sampleName, result;

        public ViewHolder(View convertView) {
            name = (TextView) convertView.findViewById(R.id.name);
            sampleName = (TextView) convertView.findViewById(R.id.sampleName);
            result = (TextView) convertView.findViewById(R.id.result);
        }

    }
}
