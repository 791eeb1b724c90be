/*
 * Binds a list of ClothBoards to rows showing name, sample, absorbance, concentration and
 * qualitative result. It talks back to its owner in two ways. Tapping the sample cell sends a
 * Handler message with what=1 and arg1 set to the row position. Tapping the result cell calls the
 * ShowRemarkLister. A long press on the sample cell clears that board's sample fields in place and
 * redraws the list. Rows whose result equals "阳性" are drawn in red.
 */
package com.veltavio.fastcheck.jc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;

import java.util.ArrayList;
import java.util.List;

public class BatchJcAdapter extends BaseListAdapter {

    private Handler handler;

    /**
     * Callback for a tap on the qualitative cell. It receives the bound board and its row
     * position.
     */
    public interface ShowRemarkLister {
        public void getRemarkLister(ClothBoards cb, int cid);
    }

    /**
     * Called with no null check when a qualitative cell is tapped, so setRemarkLister must run
     * before the list can be tapped.
     */
    public ShowRemarkLister remarks;

    public void setRemarkLister(ShowRemarkLister remarks) {
        this.remarks = remarks;
    }

    private List<String> resultList = new ArrayList<String>();
    private Context context;

    public BatchJcAdapter(Context context, Handler handler) {
        super(context);
        this.handler = handler;
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled view without a ViewHolder tag is treated like a missing one and re-inflated.
        if (convertView == null || convertView.getTag() == null) {
            convertView = mInflater.inflate(R.layout.fragment_jc_batch_cell, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ClothBoards cb = (ClothBoards) list.get(position);

        holder.name.setText(cb.getName());

        // A null sample name marks a board that has no sample yet. The cell then shows the "扫一扫"
        // prompt in main_blue.
        if (cb.getSampleName() == null) {
            holder.sampleName.setText("扫一扫");
            holder.sampleName.setTextColor(parent.getContext().getResources().getColor(R.color.main_blue));
        } else {
            String code = cb.getCyhCode();
            String strCode = "";
            if (code == null || "".equals(code))
                holder.sampleName.setText(cb.getSampleName());
            else {
                strCode = "(" + code + ")";
                // Codes longer than six characters keep only their first and last three
                // characters. For example, "ABCDEFGH" shows as "(ABC***FGH)", while "123456" stays
                // "(123456)".
                if (code.length() > 6) {
                    strCode = "(" + code.substring(0, 3) + "***" + code.substring(code.length() - 3, code.length()) + ")";
                }
                holder.sampleName.setText(cb.getSampleName() + "\n" + strCode);
            }
            holder.sampleName.setTextColor(parent.getContext().getResources().getColor(R.color.main_black));

        }

        // The listener is set again on every bind so that the captured position matches the row
        // currently shown, not the row the recycled view held before.
        holder.sampleName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Message message = Message.obtain();
                message.what = 1;
                message.arg1 = position;
                handler.sendMessage(message);
            }
        });

        holder.sampleName.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears the three sample fields on the list's own ClothBoards object, so the
                // cleared state persists and the row redraws with the scan prompt. Returning false
                // leaves the long press unconsumed, so lifting the finger can also trigger the
                // click listener above.
                cb.setCyhCode(null);
                cb.setCode(null);
                cb.setSampleName(null);
                notifyDataSetChanged();

                return false;
            }
        });

        holder.absorbance.setText(cb.getAbsorbance());

        holder.concentration.setText(cb.getConcentration());

        // An empty result shows nothing. A result with a memo gets a star prefix, so "阴性" with a
        // memo displays "*阴性".
        if (TextUtils.isEmpty(cb.getQualitative())) {
            holder.qualitative.setText("");
        } else if (!TextUtils.isEmpty(cb.getMemo())) {
            holder.qualitative.setText("*" + cb.getQualitative());
        } else {
            holder.qualitative.setText(cb.getQualitative());
        }

        // The positive branch colors four views red. The else branch resets only three to black,
        // so sampleName keeps the main_blue or main_black color chosen earlier in this bind.
        if ("阳性".equals(cb.getQualitative())) {
            holder.concentration.setTextColor(context.getResources().getColor(R.color.red));
            holder.qualitative.setTextColor(context.getResources().getColor(R.color.red));
            holder.name.setTextColor(context.getResources().getColor(R.color.red));
            holder.sampleName.setTextColor(context.getResources().getColor(R.color.red));
        } else {
            holder.concentration.setTextColor(context.getResources().getColor(R.color.black));
            holder.qualitative.setTextColor(context.getResources().getColor(R.color.black));
            holder.name.setTextColor(context.getResources().getColor(R.color.black));
        }

        holder.qualitative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View vew) {
                // Passes the bound board and position to the listener set through setRemarkLister.
                remarks.getRemarkLister(cb, position);
            }
        });

        return convertView;
    }


    /**
     * Caches the five TextView lookups for one inflated row so that recycled views skip
     * findViewById.
     */
    static class ViewHolder {
        TextView name, sampleName, absorbance, concentration, qualitative;

        public ViewHolder(View convertView) {
            name = (TextView) convertView.findViewById(R.id.name);
            sampleName = (TextView) convertView.findViewById(R.id.sampleName);
            absorbance = (TextView) convertView.findViewById(R.id.absorbance);
            concentration = (TextView) convertView.findViewById(R.id.concentration);
            qualitative = (TextView) convertView.findViewById(R.id.qualitative);
        }

    }

}
