/*
 * Lists the SampleThree entries that SyncData returns for the Sample passed in the "sample"
 * argument, and returns the one the user taps to the hosting activity. The list is reloaded on
 * every onResume, so entries saved in SampleThreeEditActivity appear when the user comes back.
 * doFilter narrows the last loaded list without changing it. The title-icon handler opens the
 * editor with a new entry tied to the current sample.
 */
package com.veltavio.fastcheck.cy;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择具体样品（本地，按样品），返回 sampleThree；右上角新增具体样品
 */
public class SelectSampleThreeFragment extends BaseListFragment {

	/**
	 * Set by sendRequestData; onRightBtnClick reads it, so it is null until the first load has
	 * run.
	 */
	private Sample sample;
	/**
	 * The unfiltered result of the last load; doFilter always filters from this list, so clearing
	 * the filter can restore it.
	 */
	private List<SampleThree> list = new ArrayList<SampleThree>();

	@Override
	protected BaseListAdapter getListAdapter() {
		return new SelectSampleThreeAdapter(activity);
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
		// The hosting activity must pass a Serializable "sample" argument; it is read again on
		// every load.
		sample = (Sample) getArguments().getSerializable("sample");
		list = SyncData.getSampleSampleThree(sample);
		if (list == null) {
			// A null result from SyncData is treated as an empty list, so the no-data state shows
			// instead of size() failing.
			list = new ArrayList<SampleThree>();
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
		// The position indexes the adapter's current list, which may be filtered, so it matches
		// the row the user tapped.
		intent.putExtra("sampleThree", (SampleThree) mAdapter.getItem(position));
		activity.setResult(Activity.RESULT_OK, intent);

		// 关闭键盘
		Utils.hideSoftKeyboard(filterEt);

		activity.finish();
	}

	/**
	 * 新增的具体样品属于当前样品
	 */
	@Override
	public void onRightBtnClick(View v) {
		SampleThree sampleThree = new SampleThree();
		// upperLevelsId links the new entry to the sample whose entries are listed here.
		sampleThree.setUpperLevelsId(sample.getId());
		Intent intent = new Intent(activity, SampleThreeEditActivity.class);
		intent.putExtra("sampleThree", sampleThree);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading whenever the fragment resumes picks up entries added in the editor, and puts
		// the full list back on the adapter.
		sendRequestData();
	}

	@Override
	public void doFilter(String filterStr) {
		List<SampleThree> listTemp = new ArrayList<SampleThree>();
		// Matching is a case-sensitive substring test on getSimpleName, e.g. filter "ab" keeps
		// "Cabbage" but not "AB"; an empty filter shows the full list again.
		if (filterStr.length() > 0) {
			for (SampleThree sampleThree : list) {
				if (sampleThree.getSimpleName().contains(filterStr)) {
					listTemp.add(sampleThree);
				}
			}
			mAdapter.setList(listTemp);
		} else {
			mAdapter.setList(list);
		}
	}

}
