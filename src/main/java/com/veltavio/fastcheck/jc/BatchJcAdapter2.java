/*
 * Binds ClothBoards rows with a name, sample, check standard, concentration and a Spinner for the
 * qualitative result. It reports user actions to the owning Handler with arg1 set to the row
 * position. what=1 is a tap on the sample, what=2 is a spinner selection with the chosen string in
 * obj, and what=3 is a tap on the check standard. All rows share one spinner adapter built in the
 * constructor from a fixed result list. The spinner ignores touches until the board has a
 * concentration.
 */
package com.veltavio.fastcheck.jc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BatchJcAdapter2 extends BaseListAdapter {

    private Handler handler;
    /**
     * One ArrayAdapter shared by every row's spinner, so all rows show the same four choices.
     */
    private ArrayAdapter<String> adapter;
    private List<String> resultList = new ArrayList<String>();

    public BatchJcAdapter2(Context context, Handler handler) {
        super(context);
        this.handler = handler;

        // Index 0 is the "选择" placeholder. The order of these entries is also the spinner position
        // used when the selection is restored in getView.
        resultList.add("选择");
        resultList.add("阴性");
        resultList.add("阳性");
        resultList.add("疑似阳性");
        adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, resultList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.fragment_jc_batch_cell2, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ClothBoards cb = (ClothBoards) list.get(position);
        holder.name.setText(cb.getName());
        // As in BatchJcAdapter, a null sample name means no sample has been scanned yet, and the
        // row shows the "扫一扫" prompt in blue.
        if (cb.getSampleName() == null) {
            holder.sampleName.setText("扫一扫");
            holder.sampleName.setTextColor(parent.getContext().getResources().getColor(R.color.main_blue));
        } else {

            holder.sampleName.setText(cb.getSampleName());
            holder.sampleName.setTextColor(parent.getContext().getResources().getColor(R.color.main_black));
        }

        holder.sampleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = Message.obtain();
                message.what = 1;
                message.arg1 = position;
                handler.sendMessage(message);
            }
        });

        // A null standard shows the "请选择" prompt. A tap on the cell sends message what=3, which
        // the Handler uses to choose one.
        if (cb.getCheckStandard() == null) {
            holder.checkStandard.setText("请选择");
        } else {
            holder.checkStandard.setText(cb.getCheckStandard().getCheckStandardTxt());
        }

        holder.concentration.setText(cb.getConcentration());

        // All rows share one ArrayAdapter. Setting it again on a recycled row also resets the
        // spinner's selection, so the board's own result is selected again after it.
        holder.qualitative.setAdapter(adapter);
        // indexOf gives -1 for a null or unknown result, and max clamps that to the placeholder.
        // For example, "阳性" selects 2, while null gives -1, which becomes 0.
        holder.qualitative.setSelection(Math.max(resultList.indexOf(cb.getQualitative()), 0));
        // Spinner also reports selections made in code, so the Handler can receive what=2 during
        // binding, including with "选择" as obj.
        holder.qualitative.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                                       int pos, long id) {
                Message message = Message.obtain();
                message.what = 2;
                message.arg1 = position;
                // obj carries the displayed string, for example "疑似阳性" for position 3, rather than
                // the index.
                message.obj = adapter.getItem(pos);
                handler.sendMessage(message);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Returning true consumes the touch, so the dropdown cannot open and a toast is shown
        // while the concentration is null or empty. Once a concentration exists, touches pass
        // through normally.
        holder.qualitative.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                boolean retValue = false;
                String concent = cb.getConcentration();
                if (concent == null || "".equals(concent)) {
                    retValue = true;
                    AppContext.showToast("请先检测，然后再选择定性结果");
                }

                return retValue;
            }
        });

        holder.qualitative.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isfocus) {
            }
        });


        holder.checkStandard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = Message.obtain();
                message.what = 3;
                message.arg1 = position;
                handler.sendMessage(message);
            }
        });
        return convertView;
    }


    /**
     * Caches the four TextViews and the result Spinner of one inflated row.
     */
    static class ViewHolder {
        TextView name, sampleName, checkStandard, concentration;
        Spinner qualitative;

        public ViewHolder(View convertView) {
            name = (TextView) convertView.findViewById(R.id.name);
            sampleName = (TextView) convertView.findViewById(R.id.sampleName);
            checkStandard = (TextView) convertView.findViewById(R.id.checkStandard);
            concentration = (TextView) convertView.findViewById(R.id.concentration);
            qualitative = (Spinner) convertView.findViewById(R.id.qualitative);
        }


    }
}
