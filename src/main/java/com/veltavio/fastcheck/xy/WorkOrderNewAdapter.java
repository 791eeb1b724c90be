/*
 * Binds a list of DestroyLog entries into rows of the new-work-order layout. Each row shows the
 * log's creation date, upload marker and operator, plus the sample name, masked sample code and
 * sample origin from the attached work order. The ViewHolder looks up the row's text views once so
 * that binding only sets text and visibility.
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

public class WorkOrderNewAdapter extends RecycleBaseAdapter {
    private Context context;

	private Handler mhandler;

    public WorkOrderNewAdapter(Context context, Handler handler) {
        this.context = context;
		mhandler = handler;
    }

    @Override
	protected View onCreateItemView(ViewGroup parent, int viewType) {
    	return getLayoutInflater(parent.getContext()).inflate(
                R.layout.adapter_new_worker_order, null);
	}

    @Override
	protected ViewHolder onCreateItemViewHolder(View view, int viewType) {
    	return new ViewHolder(viewType, view);
	}

    @Override
    protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder holder, int position) {
        ViewHolder vh = (ViewHolder) holder;
        // With an empty data list there is nothing at this position to bind, so the row is left as
        // inflated.
        if(_data.size()==0)
        {
            Log.i("com.veltavio","------->_data.size() == 0");
            return;
        }
        DestroyLog de = (DestroyLog) _data.get(position);
        WorkOrder wo = de.getWorkOrder();
        vh.dealTime.setText(de.getCreateDate());
        // Sample name, origin and operator are only set when the log carries a work order.
        if(wo!=null){
            String code = wo.getCyhCode();

            String str = "("+code+")";
            // Codes longer than seven characters keep their first three and last three characters,
            // so "ABCDEFGHIJ" shows as "(ABC***HIJ)" while "ABCDEFG" shows whole as "(ABCDEFG)".
            if(code.length()>7){
                str = "("+code.substring(0,3)+"***"+code.substring(code.length()-3,code.length())+")";
            }

            vh.sampleName.setText(wo.getSampleThree()+str);
            vh.sampleOrigin.setText(wo.getSampleOriginName());
            vh.user.setText(de.getOperator());
        }
        // Only a value of 1 shows the upload marker; every other value hides it and frees its
        // space.
        if(de.getHaveUpload()==1){
            vh.uploadFlag.setVisibility(View.VISIBLE);
        }else{
            vh.uploadFlag.setVisibility(View.GONE);
        }
    }

    static class ViewHolder extends RecycleBaseAdapter.ViewHolder {

        TextView sampleName;

        TextView sampleOrigin;

        TextView dealTime;

        TextView uploadFlag;

        TextView user;

        public ViewHolder(int id, View view) {
            super(id, view);
            sampleName = (TextView) view.findViewById(R.id.sampleName);
            sampleOrigin = (TextView) view.findViewById(R.id.sampleOrigin);
            dealTime = (TextView) view.findViewById(R.id.deal_time);
            uploadFlag = (TextView) view.findViewById(R.id.upload_flag);
            user = (TextView) view.findViewById(R.id.tv_name);
        }
    }

}
