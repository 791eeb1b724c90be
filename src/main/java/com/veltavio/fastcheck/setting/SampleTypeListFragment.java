/*
 * Shows all sample types from the server, refreshed on every resume. A tap opens the sample list
 * of that type through a SimpleBackPage, passing the type as the "sampleType" argument. A long
 * press deletes the type, and mDelHandler reloads the list after a positive result. The right
 * button opens the type editor with a new empty SampleType. mHandler replaces the field list with
 * the parsed reply, syncs it into local storage through SyncData and gives it to the adapter.
 */
package com.veltavio.fastcheck.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.cy.SelectSampleTypeAdapter;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SampleTypeListFragment extends BaseListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Swapped for each parsed reply and handed to the adapter, so click and long-press positions
	 * index the rows shown. It stays empty until the first reply arrives.
	 */
	private List<SampleType> list = new ArrayList<SampleType>();

	@Override
	protected BaseListAdapter getListAdapter() {
		return new SelectSampleTypeAdapter(context);
	}

	@Override
	protected void fullViews() {
		listView.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the field list, which is kept equal to the adapter's list on every
		// successful reply.
		SampleType sampleType = list.get(position);
		Bundle bundle = new Bundle();
		bundle.putSerializable("sampleType", sampleType);
		// The bundle key must match the one SampleListFragment reads in onCreateView, since that
		// fragment keys its request and new samples by this type.
		UiUtil.showSimpleBack(activity, SimpleBackPage.SAMPLE, bundle, 0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume picks up types saved in the editor after it closes.
		sendRequestData();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		NetUtil.deleteSampleType(list.get(position).getId(), mDelHandler);
		// Returning true consumes the long press, so the tap handler does not also open the type's
		// samples.
		return true;
	}

	public void onRightBtnClick(View view) {
		UiUtil.showSampleTypeEdit(activity, new SampleType(), 0);
	}

	@Override
	protected void sendRequestData() {
		// 2: loading
		emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		NetUtil.getSampleTypeList(mHandler);
	}
	
	protected AsyncHttpResponseHandler mDelHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {	
			AppContext.showToast("网络异常");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			try {
				Result reusltBean = JSONObject.parseObject(result, Result.class);
				// Only a positive code counts as deleted; the whole list is then requested again.
				if (reusltBean.getCode() > 0) {
					AppContext.showToast("删除成功");
					sendRequestData();
				}
			} catch (Exception e) {
			}
		}
		
	};
	
	protected AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {	
			AppContext.showToast("网络异常");
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responseBody) {
			String result = new String(responseBody);
			try {
				list = JSONArray.parseArray(result, SampleType.class);
				// A null parse result becomes an empty list, so the size check below never sees
				// null.
				if (list == null) {
					list = new ArrayList<SampleType>();
				}
				if (list.size() == 0) {
					// An empty server list also clears the local table and the shown rows.
					SyncData.syncSampleTypes(list);
					mAdapter.setList(list);
					// 3: no data
					emptyLayout.setErrorType(EmptyLayout.NODATA);
				} else {
					// Local types are synced with the server reply.
					SyncData.syncSampleTypes(list);
					// 4: hide the empty layout
					emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
					mAdapter.setList(list);
				}
			} catch (Exception e) {
			}
		}
		
	};

}
