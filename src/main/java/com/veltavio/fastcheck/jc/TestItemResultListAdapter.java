/*
 * Fills each list_cell_test_item_result row from a TestItemResult in the inherited list, taking
 * the item name, value and tip from its CheckRecord.
 */
package com.veltavio.fastcheck.jc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.bean.CheckRecord;
import com.veltavio.fastcheck.bean.TestItemResult;

/**
 * 检测结果列表：样品、检测项目、结果数值和结果类别
 */
public class TestItemResultListAdapter extends BaseListAdapter {

    public TestItemResultListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is used as it is; every text field is set again below, so a reused
            // row never shows old text.
            convertView = mInflater.inflate(R.layout.list_cell_test_item_result, null);
        }
        // The inherited list must hold TestItemResult objects, or this cast throws
        // ClassCastException.
        TestItemResult result = (TestItemResult) list.get(position);
        // A result without a CheckRecord still shows its sample name, and the other three cells
        // stay blank.
        CheckRecord record = result.getCheckRecord();
        ((TextView) convertView.findViewById(R.id.sampleName)).setText(result.getSampleName());
        ((TextView) convertView.findViewById(R.id.itemName)).setText(record == null ? "" : record.getItemName());
        ((TextView) convertView.findViewById(R.id.resultValue)).setText(record == null ? "" : record.getResultValue());
        ((TextView) convertView.findViewById(R.id.resultTip)).setText(record == null ? "" : record.getResultTip());
        return convertView;
    }
}
