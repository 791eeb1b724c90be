/*
 * Stateless view helpers: screen padding in density pixels, filling a spinner with SpinnerOption
 * entries and selecting one by value, and sizing a ListView to show every row at once. initSpinner
 * must run before matchSpinner, because matchSpinner looks through the adapter's items.
 */
package com.veltavio.fastcheck.technicalsupport.func;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.veltavio.fastcheck.technicalsupport.SpinnerOption;

import java.util.ArrayList;

/**
 * Small helpers shared by the technical-support screens.
 */
public class FnWidget {

	// 屏幕四周留白 8dp
	public void setWindowPadding(LinearLayout layout, Context context) {
		// 8dp turned into pixels and truncated; density 1.5 gives 12 and 2.0 gives 16.
		int p = (int) (8 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(p, p, p, p);
	}

	// 用选项列表填充下拉框
	public void initSpinner(Spinner spinner, ArrayList<SpinnerOption> options, Context context) {
		ArrayAdapter<SpinnerOption> adapter = new ArrayAdapter<SpinnerOption>(context,
				android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
	}

	// 选中值为 value 的选项；没有时选中第 defaultPosition 项
	public void matchSpinner(Spinner spinner, String value, int defaultPosition) {
		// Every item is cast to SpinnerOption, so this fits only spinners filled by initSpinner.
		// The first item whose value equals the given text wins. An out-of-range default, as on an
		// empty spinner, leaves the selection as it was.
		for (int i = 0; i < spinner.getCount(); i++) {
			SpinnerOption option = (SpinnerOption) spinner.getItemAtPosition(i);
			if (option.getValue().equals(value)) {
				spinner.setSelection(i);
				return;
			}
		}
		if (defaultPosition < spinner.getCount()) {
			spinner.setSelection(defaultPosition);
		}
	}

	// 在 ScrollView 中的 ListView 按全部行的高度展开
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		// Each row is measured with no size limit and the heights are added, then one divider is
		// added per gap. Three rows of 40px with 1px dividers give 122px. The list must already
		// have layout params.
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
