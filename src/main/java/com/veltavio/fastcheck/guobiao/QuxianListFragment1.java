/*
 * Lists all test items fetched over the network in a recycler list, opens a detail page for a
 * tapped item, and refreshes when a "freshgb" broadcast arrives. sendRequestData requests every
 * item through NetUtil. analyticalResult turns a JSON result string into TestItemNew objects and
 * uses testItemNews to drop a page that repeats the first one. Search, clear and the broadcast all
 * reset testItemNews before refreshing, so the next result starts a fresh comparison. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.veltavio.fastcheck.guobiao;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.TestItemNew;
import com.veltavio.fastcheck.ui.PopupDialog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.List;

/**
 * 国标曲线
 */
public class QuxianListFragment1 extends BaseRecycleViewFragment {
	private String sampleName="";
	private PopupDialog dialog;
	private List<TestItemNew> testItemNews;
	private int status;
	private int result;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.surridge.fastcheck.freshgb"); // 接收数据更新Action
		// Must stay paired with the unregisterReceiver call in onDestroy; without that call the
		// receiver would stay registered on the activity.
		activity.registerReceiver(mReceiver, filter);//注册广播
		closeSearch(true);
		getDate("", "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(mReceiver);
	}

	@Override
	protected RecycleBaseAdapter getListAdapter() {
		return new TestItemListAdapter(context,mHandler);
	}

	@Override
	protected void sendRequestData() {
		NetUtil.getTestItemAll(getResponseHandler());
	}

	@Override
	public void doSearch() {
		sampleName = mEditText.getText().toString();
		// Resetting before refresh makes the next parsed list the new reference list, instead of
		// comparing it with results from the previous query.
		testItemNews = null;
		refresh();
	}

	@Override
	public void clearFilter() {
		sampleName = "";
		testItemNews = null;
		refresh();
	}

	@Override
	public void onRightBtnClick(View v) {
		// 本地曲线（添加、编辑）
		UiUtil.showSimpleBack(activity, SimpleBackPage.ITEM_VIEW, null, 0);
	}

	@Override
	protected List<String> getSpinnerList() {
		return null;
	}

	@Override
	protected void spinnerOnClick(int pos) {
	}

	@Override
	protected List<?> analyticalResult(String result) {
		// The first response is kept as testItemNews. A later page whose first id equals the first
		// kept id is treated as a repeat and returned as null. The kept list is cleared before a
		// broadcast, search or clear refresh.
		List<TestItemNew> list = JSONArray.parseArray(result, TestItemNew.class);
		if (testItemNews == null){
			testItemNews = list;
		}else if (list!=null && !list.isEmpty() && !testItemNews.isEmpty()){
				// Example: if the kept list starts with id 12 and a later response also starts
				// with id 12, null is returned. A response that starts with id 13 is returned
				// unchanged.
				if (list.get(0).getId().equals(testItemNews.get(0).getId())){
					list = null;
				}
		}
		return list;
    }

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.surridge.fastcheck.freshgb".equals(intent.getAction())) {
				testItemNews = null;
				refresh();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message carries the adapter position in what and a result value in arg1. The item
			// at that position is packed under the same "TestItemNew" key that onItemClick uses.
			final int pos = msg.what;
			final int result = msg.arg1;
			Bundle bundle = new Bundle();
			TestItemNew testItem = (TestItemNew) mAdapter.getItem(pos);
			bundle.putSerializable("TestItemNew", testItem);
		}
	};

	@Override
	public void onItemClick(View v, int pos) {
		Bundle bundle = new Bundle();
		TestItemNew testItem = (TestItemNew) mAdapter.getItem(pos);
		// The key must match what the opened page reads; TestItemDetailsFragment reads its item
		// from this same key.
		bundle.putSerializable("TestItemNew", testItem);
		UiUtil.showSimpleBack(activity, SimpleBackPage.QX1_VIEW, bundle, 0);
	}
}
