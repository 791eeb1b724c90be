/*
 * Loads every sample type from SyncData into a filterable list and returns the tapped one as the
 * "sampleType" extra with RESULT_OK. Loading runs again on every onResume. doFilter narrows the
 * last loaded list by type name.
 */
package com.veltavio.fastcheck.cy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择样品类型（本地样品类型），返回 sampleType
 */
public class SelectSampleTypeFragment extends BaseListFragment {

	/**
	 * The unfiltered result of the last load, kept so that clearing the filter can always restore
	 * it.
	 */
	private List<SampleType> list = new ArrayList<SampleType>();

	@Override
	protected BaseListAdapter getListAdapter() {
		return new SelectSampleTypeAdapter(activity);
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
		list = SyncData.getSampleTypes();
		if (list == null) {
			// A null result from SyncData counts as empty, so the no-data state shows.
			list = new ArrayList<SampleType>();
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
		// The position indexes the adapter's current list, which may be filtered.
		intent.putExtra("sampleType", (SampleType) mAdapter.getItem(position));
		activity.setResult(Activity.RESULT_OK, intent);

		// 关闭键盘
		Utils.hideSoftKeyboard(filterEt);

		activity.finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads each time the fragment becomes visible again, and replaces the adapter's list
		// with the full set.
		sendRequestData();
	}

	@Override
	public void doFilter(String filterStr) {
		List<SampleType> listTemp = new ArrayList<SampleType>();
		// A case-sensitive substring match on the type name; an empty string shows the whole list
		// again.
		if (filterStr.length() > 0) {
			for (SampleType sampleType : list) {
				if (sampleType.getTypeName().contains(filterStr)) {
					listTemp.add(sampleType);
				}
			}
			mAdapter.setList(listTemp);
		} else {
			mAdapter.setList(list);
		}
	}

}
