/*
 * Lists the samples of one sample type, fetched from the server each time the fragment resumes.
 * The type comes from the "sampleType" argument and keys both the list request and new samples.
 * mHandler replaces the field list with the parsed reply, syncs it into local storage through
 * SyncData and hands it to the adapter. A long press deletes the pressed sample, and mDelHandler
 * reloads the list after a positive result. The right button opens the edit screen with a new
 * sample that already carries the type's code.
 */
package com.veltavio.fastcheck.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.cy.SelectSampleAdapter;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class SampleListFragment extends BaseListFragment implements AdapterView.OnItemLongClickListener {
	
	/**
	 * Read in onCreateView before the base view is built. sendRequestData and onRightBtnClick
	 * dereference it, so the fragment needs this argument.
	 */
	private SampleType sampleType;

	/**
	 * Replaced, not filled, by each list reply. It is the same list the adapter shows, so a
	 * long-press position indexes the shown rows.
	 */
	private List<Sample> list = new ArrayList<Sample>();

	@Override
	protected BaseListAdapter getListAdapter() {
		return new SelectSampleAdapter(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			sampleType = (SampleType) bundle.getSerializable("sampleType");
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void fullViews() {
		listView.setOnItemLongClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume also shows samples saved in the edit screen once it finishes.
		sendRequestData();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The id is held as a string and must parse as an int; a non-numeric id throws here before
		// any request is sent.
		NetUtil.deleteSample(Integer.parseInt(list.get(position).getId()), mDelHandler);
		// Returning true consumes the press, so no ordinary item click follows it.
		return true;
	}

	public void onRightBtnClick(View view) {
		Sample sample = new Sample();
		// The new sample carries the current type's code, so the edit screen saves it under this
		// type.
		sample.setType(sampleType.getCode());
		UiUtil.showSampleEdit(activity, sample, 0);
	}

	@Override
	public void doFilter(String filterStr) {
	}

	@Override
	protected void sendRequestData() {
		// 2: loading
		emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
		NetUtil.getSampleList(sampleType.getCode(), mHandler);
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
				// Only a positive code counts as deleted. The list is then fetched again rather
				// than the row being removed locally.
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
				// A null parse result is replaced by an empty list, so the branches below never
				// see null.
				list = JSONArray.parseArray(result, Sample.class);
				if (list == null) {
					list = new ArrayList<Sample>();
				}
				// The local copy is synced on every reply, so an empty reply also clears local
				// samples for this type.
				if (list.size() == 0) {
					SyncData.syncSamples(sampleType, list);
					mAdapter.setList(list);
					// 3: no data
					emptyLayout.setErrorType(EmptyLayout.NODATA);
				} else {
					SyncData.syncSamples(sampleType, list);
					// 4: hide the empty layout
					emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
					// The adapter is reset on every reply, so no earlier rows stay behind the
					// empty view.
					mAdapter.setList(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	};

}
