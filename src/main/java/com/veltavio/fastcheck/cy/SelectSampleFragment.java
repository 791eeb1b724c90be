/*
 * Shows a filterable list of samples, limited to the SampleType in the fragment arguments when one
 * is given, and returns the tapped sample to the hosting activity. sendRequestData reloads on
 * every onResume and moves the empty layout from loading to either no-data or hidden. doFilter
 * then narrows the cached list by sample name without reloading.
 */
package com.veltavio.fastcheck.cy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载样品列表的Fragment
 *
 * 
 */
public class SelectSampleFragment extends BaseListFragment {

	/**
	 * Read from the arguments on each load; onRightBtnClick reuses it to preset the type of a new
	 * sample.
	 */
	private SampleType sampleType;
	private List<Sample> list = new ArrayList<Sample>();

	@Override
	protected BaseListAdapter getListAdapter() {
		return new SelectSampleAdapter(activity);
	}

	protected void fullViews() {

	}
	
	@Override
	protected boolean showFilter() {
		return true;
	}

	@Override
	protected void sendRequestData() {

		// 加载中
		emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);

		// 获得Arguments参数
		Bundle bundle = getArguments();
		sampleType = (SampleType) bundle.getSerializable("sampleType");
		// With no type given, every sample is loaded.
		if (sampleType != null) {
			list = SyncData.getSamples(sampleType);
		} else {
			list = SyncData.getSamples();
		}

		// A null result is treated as empty, so the no-data state below is shown.
		if (list == null) {
			list = new ArrayList<Sample>();
		}
		mAdapter.setList(list);
		if (list.size() == 0) {
			emptyLayout.setErrorType(EmptyLayout.NODATA);
		} else {
			emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
		}
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
		Intent intent = new Intent();
		// The result is set before finish(), so the caller receives the sample under the "sample"
		// extra.
		intent.putExtra("sample", (Sample) mAdapter.getItem(position));
		activity.setResult(Activity.RESULT_OK, intent);

		// 关闭键盘
		Utils.hideSoftKeyboard(filterEt);

		activity.finish();
	}
	
	@Override
	public void onRightBtnClick(View v) {
		Sample sample = new Sample();
		if (sampleType != null) {
			// The type code is preset only when the list was opened for a specific type.
			sample.setType(sampleType.getCode());
		}
		UiUtil.showSampleEdit(activity, sample, 0);
	}

	@Override
	public void onResume() {
		super.onResume();

		// 自动刷新
		sendRequestData();

	}

	@Override
	public void doFilter(String filterStr) {
		List<Sample> listTemp = new ArrayList<Sample>();
		// An empty filter shows the full list again; otherwise matching is a case-sensitive
		// substring test on the sample name.
		if (filterStr.length() > 0) {
			for (Sample sample : list) {
				if (sample.getSampleName().contains(filterStr)) {
					listTemp.add(sample);
				}
			}

			mAdapter.setList(listTemp);
		} else {
			mAdapter.setList(list);
		}
	}

}
