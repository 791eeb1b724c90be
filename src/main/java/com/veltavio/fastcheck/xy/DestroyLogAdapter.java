/*
 * Binds DestroyLog rows to the list_cell_destory_log layout for a RecycleBaseAdapter.
 * onCreateItemView inflates a cell, onCreateItemViewHolder wraps it in the ViewHolder below, and
 * onBindItemViewHolder fills it from the base class's _data list.
 */
package com.veltavio.fastcheck.xy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;

public class DestroyLogAdapter extends RecycleBaseAdapter{

    private Context context;
    private Handler mhandler = null;

    public DestroyLogAdapter(Context context, Handler handler) {
        this.context = context;
        this.mhandler = handler;
    }

    @Override
    public View onCreateItemView(ViewGroup viewGroup, int i) {
        // Inflating with no parent means the root view's layout_ attributes from the XML are not
        // applied.
        return getLayoutInflater(viewGroup.getContext()).inflate(R.layout.list_cell_destory_log, null);
    }

    @Override
    protected RecycleBaseAdapter.ViewHolder onCreateItemViewHolder(View view, int i) {
        return new ViewHolder(i, view);
    }

    @Override
    protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder viewHolder, int i) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // An empty list only logs, and the row is left as inflated.
        if (_data.size() == 0) {
            Log.i("com.veltavio","------->_data.size() == 0");
        } else {
            DestroyLog destroyLog = (DestroyLog) _data.get(i);
            WorkOrder workOrder = destroyLog.getWorkOrder();
            holder.dateTime.setText(destroyLog.getCreateDate());
            if(workOrder != null) holder.sampleName.setText("" + workOrder.getSampleThree());
            // The upload flag shows only when haveUpload is 1, the value
            // MovieViewActivity.buildDestroyLog stores; any other value hides it.
            if(destroyLog.getHaveUpload() == 1){
                holder.uploadFlag.setVisibility(View.VISIBLE);
            } else{
                holder.uploadFlag.setVisibility(View.GONE);
            }
        }
    }

    static class ViewHolder extends RecycleBaseAdapter.ViewHolder {
        TextView sampleName;
        TextView dateTime;
        TextView uploadFlag;

        /**
         * The three views are looked up once here, so binding a row needs no findViewById calls.
         */
        public ViewHolder(int type, View view) {
            super(type, view);

            this.sampleName = (TextView) view.findViewById(R.id.sampleName);
            this.dateTime = (TextView) view.findViewById(R.id.dateTime);
            this.uploadFlag = (TextView) view.findViewById(R.id.uploadFlag);
        }
    }
}
