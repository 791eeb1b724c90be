/*
 * Binds warehouse log entries to rows showing the code, a signed and coloured count, and a time
 * text. onCreateItemView inflates a row, the holder finds its three text views once, and
 * onBindItemViewHolder copies one entry into them.
 */
package com.veltavio.fastcheck.kc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.WareHouseLog;
import com.veltavio.fastcheck.util.StringsUtils;

public class WareHouseLogAdapter extends RecycleBaseAdapter {

    /**
     * Used to read the colour resources for the count.
     */
    private Context context;

    static class ViewHolder extends RecycleBaseAdapter.ViewHolder {

        TextView code;
        TextView count;
        TextView dateTime;

        public ViewHolder(int type, View v) {

            super(type, v);
            code = (TextView) v
                    .findViewById(R.id.code);
            count = (TextView) v
                    .findViewById(R.id.count);
            dateTime = (TextView) v
                    .findViewById(R.id.dateTime);
        }

    }

    public WareHouseLogAdapter(Context context){
        this.context = context;
    }

    @Override
    public View onCreateItemView(ViewGroup parent, int viewType) {

        return getLayoutInflater(parent.getContext()).inflate(
                R.layout.list_cell_warehouse_log, null);
    }

    @Override
    protected RecycleBaseAdapter.ViewHolder onCreateItemViewHolder(
            View view, int viewType) {

        return new ViewHolder(viewType, view);
    }

    @Override
    protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder viewHolder,
                                        final int position) {
        ViewHolder vh = (ViewHolder) viewHolder;
        // Nothing is bound while the data list is empty.
        if (_data.size() == 0)
            return;
        WareHouseLog log = (WareHouseLog) _data.get(position);
        vh.code.setText(log.getCode());
        // action 1 is an entry into the warehouse, anything else an exit
        if (log.getAction() == 1){
            // For example, action 1 with count 4 shows "+4" in green, and action 2 with count 4
            // shows "-4" in red.
            vh.count.setText("+"+log.getCount());
            vh.count.setTextColor(context.getResources().getColor(R.color.main_green));
        } else{
            vh.count.setText("-"+log.getCount());
            vh.count.setTextColor(context.getResources().getColor(R.color.red));
        }
        // The time text comes from StringsUtils.friendly_time applied to the stored value, not
        // from the raw value itself.
        vh.dateTime.setText(StringsUtils.friendly_time(log.getDateTime()));
    }
}
