/*
 * Sampling-record list. On creation it registers a receiver that refreshes the list and sets the
 * date range to today, 00:00 to 23:59. Each page request sends the logged-in user name, the
 * sample-name search text, the page and the date range. On page 0, analyticalResult puts local
 * records from SyncData ahead of the server's and writes the combined total to numTv. Tapping a
 * record opens the editor for local records (flag 1) or a view page for the rest; the right button
 * starts a new record, and search or clearing the filter sets sampleName and reloads.
 */
package com.veltavio.fastcheck.cy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 采样记录列表：本地未上传的记录在前，其后为服务器上的记录（按样品名称搜索、按日期范围分页）
 */
public class CyListFragment extends BaseRecycleViewFragment {

    private String sampleName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.freshcy");
        // Registered on the activity here and removed in onDestroy, so the broadcast reloads the
        // list for the fragment's whole life, even while it is off screen.
        activity.registerReceiver(mReceiver, filter);
        closeDateChange(false);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        // Keeps the date part before the space, so start is today at 00:00 and end is today at
        // 23:59.
        String start = df.format(new Date()).split(" ")[0] + " 00:00";
        String end = df.format(new Date()).split(" ")[0] + " 23:59";
        getDate(start, end);
        closeNum(false);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.surridge.fastcheck.freshcy".equals(intent.getAction())) {
                refresh();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        activity.unregisterReceiver(mReceiver);
    }

    @Override
    protected RecycleBaseAdapter getListAdapter() {
        return new WorkOrderAdapter(context, null, null);
    }

    @Override
    protected void sendRequestData() {
        NetUtil.getWorkOrders(AppContext.getLoginUser().getUserName(), sampleName, mCurrentPage,
                startDate, endDate, getResponseHandler());
    }

    @Override
    protected List<?> analyticalResult(String result) {
        List<WorkOrder> list = new ArrayList<WorkOrder>();
        List<WorkOrder> remote = new ArrayList<WorkOrder>();
        if (!TextUtils.isEmpty(result)) {
            remote = JSONArray.parseArray(result, WorkOrder.class);
        }
        // 第一页时本地未上传的记录在前
        if (mCurrentPage == 0) {
            List<WorkOrder> local = SyncData.getWorkOrders(sampleName);
            if (local != null) {
                list.addAll(local);
            }
            // The total comes from the first server record; with no server records it is 0.
            int total = remote.size() > 0 ? remote.get(0).getTotal() : 0;
            // Example: 2 local records and a server total of 15 show 17; when both are zero the
            // count is left blank.
            numTv.setText(list.size() + total > 0 ? String.valueOf(list.size() + total) : "");
        }
        // Later pages hold only server records, so local records appear once, at the top of page
        // 0.
        list.addAll(remote);
        return list;
    }

    @Override
    public void onItemClick(View view, int position) {
        WorkOrder wo = (WorkOrder) mAdapter.getItem(position);
        if (wo.getFlag() == 1) {// 本地记录：继续编辑、上传
            Intent intent = new Intent(activity, CyEditActivity.class);
            intent.putExtra("wo", wo);
            startActivity(intent);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("wo", wo);
            UiUtil.showSimpleBack(activity, SimpleBackPage.CY_VIEW, bundle, 0);
        }
    }

    @Override
    protected void changeDate() {
        refresh();
    }

    @Override
    public void onRightBtnClick(View v) {
        Intent intent = new Intent(activity, CyEditActivity.class);
        intent.putExtra("wo", new WorkOrder());
        startActivity(intent);
    }

    @Override
    public void doSearch() {
        sampleName = mEditText.getText().toString();
        refresh();
    }

    @Override
    public void clearFilter() {
        sampleName = "";
        refresh();
    }
}
