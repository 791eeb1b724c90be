/*
 * Shows a filterable list of sample origins loaded for the longitude and latitude passed in the
 * fragment arguments, and returns the tapped origin to the hosting activity as a result.
 * sendRequestData runs on every onResume, so the field list always holds the last unfiltered load,
 * and doFilter narrows that list by origin name.
 */
package com.veltavio.fastcheck.cy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.fastcheck.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 加载采样点列表的Fragment
 *
 */
public class SelectOriginFragment extends BaseListFragment {

	private double longitude;
	private double latitude;

	/**
	 * Unfiltered source that doFilter reads; it is never left null after a load.
	 */
	private List<SampleOrigin> list = new ArrayList<SampleOrigin>();

	@Override
	protected BaseListAdapter getListAdapter() {
		return new SelectSampleOriginAdapter(activity);
	}

	protected void fullViews() {

	}

	@Override
	protected void sendRequestData() {

		// Without arguments the coordinates keep their previous values, which are 0.0 on the first
		// load.
		Bundle bundle = getArguments();
		if (bundle != null) {
			longitude = bundle.getDouble("longitude");
			latitude = bundle.getDouble("latitude");
		}

		list = SyncData.getSampleOrigins(longitude, latitude);
		// A null result from SyncData becomes an empty list, so doFilter and the adapter always
		// get a list.
		if (list == null) {
			list = new ArrayList<SampleOrigin>();
		}
		mAdapter.setList(list);
	}
	
	@Override
	protected boolean showFilter() {
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);

		Intent intent = new Intent();
		// The chosen origin goes back as a serializable extra under "sampleOrigin", which the
		// calling activity receives with RESULT_OK.
		intent.putExtra("sampleOrigin", (SampleOrigin) mAdapter.getItem(position));
		// 关闭键盘
		Utils.hideSoftKeyboard(filterEt);

		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();

	}
	
	@Override
	public void onRightBtnClick(View v) {
		SampleOrigin orgin = new SampleOrigin();
		// The new origin carries the current coordinates as strings, so 31.25 becomes "31.25".
		orgin.setLatitude(latitude + "");
		orgin.setLongitude(longitude + "");
		UiUtil.showOriginEdit(activity, orgin, 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// 自动刷新
		sendRequestData();

	}

	@Override
	public void doFilter(String filterStr) {

		List<SampleOrigin> listTemp = new ArrayList<SampleOrigin>();
		// An empty filter restores the full list; otherwise matching is a case-sensitive substring
		// test on the origin name.
		if (filterStr.length() > 0) {
			for (SampleOrigin sampleOrigin : list) {
				if (sampleOrigin.getOriginName().contains(filterStr)) {
					listTemp.add(sampleOrigin);
				}
			}

			mAdapter.setList(listTemp);
		} else {
			mAdapter.setList(list);
		}
	}

}
