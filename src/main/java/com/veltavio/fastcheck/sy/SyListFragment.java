/*
 * Lists the logged-in user's work orders for receiving, page by page. The list is filtered by
 * sample name, by a result code chosen in the spinner and by a date range that starts as the
 * current day. Each filter change stores its value in a field and calls refresh. sendRequestData
 * then sends all the filters with the current page, and analyticalResult parses the JSON reply
 * into WorkOrder rows. A broadcast receiver registered in onCreate and removed in onDestroy
 * refreshes the list on request. The handler opens one test log of a work order.
 */
package com.veltavio.fastcheck.sy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.cy.WorkOrderAdapter;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SyListFragment extends BaseRecycleViewFragment {

    private String sampleName = "";
    private int result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.freshsy");
        // Registered on the host activity so that onDestroy can unregister the same receiver from
        // it.
        activity.registerReceiver(mReceiver, filter);
        closeDateChange(false);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // Formatting the current time as yyyy-MM-dd HH:mm and splitting at the space keeps only
        // the day. The range therefore runs from 00:00 to 23:59 of today.
        String start = df.format(new Date()).split(" ")[0] + " 00:00";
        String end = df.format(new Date()).split(" ")[0] + " 23:59";
        getDate(start, end);
        closeNum(false);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.surridge.fastcheck.freshsy".equals(action)) {
                refresh();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what is read as the work order's adapter position and arg1 as the index into its
            // test logs. A null or empty test result shows a toast instead of opening the test
            // page.
            int pos = msg.what;
            int itemPos = msg.arg1;
            Bundle bundle = new Bundle();
            WorkOrder wo = (WorkOrder) mAdapter.getItem(pos);
            if (wo.getTestLogs().get(itemPos).getTestResult() == null
                    || "".equals(wo.getTestLogs().get(itemPos).getTestResult())) {
                AppContext.showToast("该检测项目尚未检测");
            } else {
                bundle.putString("code", wo.getCode());
                bundle.putInt("testLogId", wo.getTestLogs().get(itemPos).getId());
                UiUtil.showSimpleBack(activity, SimpleBackPage.TEST_SAMPLE, bundle, 0);
            }
        }
    };

    @Override
    protected RecycleBaseAdapter getListAdapter() {
        return new WorkOrderAdapter(context, mHandler, null);
    }

    @Override
    protected void sendRequestData() {
        NetUtil.getWorkOrdersForReceive(AppContext.getLoginUser().getUserName(), sampleName,
                result, mCurrentPage, startDate, endDate, getResponseHandler());
    }

    @Override
    protected List<?> analyticalResult(String result) {
        List<WorkOrder> list = new ArrayList<>();
        // A null or empty reply yields an empty list without parsing.
        if (!TextUtils.isEmpty(result)) {
            list = JSONArray.parseArray(result, WorkOrder.class);
        }
        // Only the first page sets the count, taken from the total carried by its first row, and
        // an empty first page clears it. Later pages leave the count as it is.
        if (mCurrentPage == 0) {
            if (list.size() > 0) {
                numTv.setText(String.valueOf(list.get(0).getTotal()));
            } else {
                numTv.setText("");
            }
        }
        return list;
    }

    @Override
    public void onItemClick(View view, int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("code", ((WorkOrder) mAdapter.getItem(position)).getCode());
        UiUtil.showSimpleBack(activity, SimpleBackPage.REC_SAMPLE, bundle, 0);
    }

    @Override
    protected void changeDate() {
        refresh();
    }

    @Override
    protected List<String> getSpinnerList() {
        List<String> spinnerlist = new ArrayList<String>();
        spinnerlist.add("全部");
        spinnerlist.add("已接收");
        spinnerlist.add("被拒绝");
        return spinnerlist;
    }

    @Override
    protected void spinnerOnClick(int pos) {
        // Spinner positions 0, 1 and 2 become result codes 0, 2 and 3, so code 1 is never
        // requested.
        result = pos;
        if (result > 0) {
            result++;
        }
        refresh();
    }

    @Override
    public void onRightBtnClick(View v) {
        UiUtil.showSimpleBack(activity, SimpleBackPage.REC_SAMPLE, null, 0);
    }

    @Override
    public void doSearch() {
        // The search text stays in sampleName, so later refreshes and page loads keep filtering by
        // it until clearFilter empties it.
        sampleName = mEditText.getText().toString();
        refresh();
    }

    @Override
    public void clearFilter() {
        sampleName = "";
        refresh();
    }
}
