/*
 * Lists warehouse in and out records page by page, filtered by a code typed in the search box, and
 * opens the in, out and stock pages from the right button. The base fragment drives paging:
 * sendRequestData asks NetUtil for page mCurrentPage of mCount records with the current code, and
 * analyticalResult turns the JSON reply into WareHouseLog rows for WareHouseLogAdapter. A receiver
 * registered in onCreate and removed in onDestroy reloads the list whenever the freshlog broadcast
 * arrives.
 */
package com.veltavio.fastcheck.kc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.WareHouseLog;
import com.veltavio.fastcheck.dialog.CommonDialog;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 库存：出入库记录，按编码搜索；右上按钮进入入库、出库和库存（产品）页面。记录随 freshlog 广播刷新。
 */
public class KcFragment extends BaseRecycleViewFragment {

    /**
     * An empty code means no filter. It is sent with every page request, so doSearch and
     * clearFilter set it before calling refresh.
     */
    private String code = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.freshlog");
        // The receiver is registered on the activity, so it must be unregistered in onDestroy;
        // otherwise it would outlive the fragment.
        activity.registerReceiver(mReceiver, filter);
        getDate("", "");
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.surridge.fastcheck.freshlog".equals(intent.getAction())) {
                // Any page that sends this action reloads this list from the first page.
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
        return new WareHouseLogAdapter(context);
    }

    @Override
    protected void sendRequestData() {
        NetUtil.getWareHouseLogs(code, mCurrentPage, mCount, getResponseHandler());
    }

    @Override
    protected List<?> analyticalResult(String result) {
        List<WareHouseLog> list = new ArrayList<WareHouseLog>();
        // An empty or null reply gives an empty list rather than null, so the adapter simply shows
        // no rows.
        if (!TextUtils.isEmpty(result)) {
            list = JSONArray.parseArray(result, WareHouseLog.class);
        }
        return list;
    }

    @Override
    public void onRightBtnClick(View v) {
        final List<String> actions = new ArrayList<String>();
        actions.add("入库");
        actions.add("出库");
        actions.add("库存");
        final CommonDialog dialog = new CommonDialog(activity);
        dialog.setTitle("库存管理");
        dialog.setItems(actions, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The positions follow the order of actions: 0 is in and 1 is out, and any other
                // position opens the stock page. A new entry needs its own branch here.
                if (position == 0) {
                    UiUtil.showSimpleBack(activity, SimpleBackPage.KC_RK, null, 0);
                } else if (position == 1) {
                    UiUtil.showSimpleBack(activity, SimpleBackPage.KC_CK, null, 0);
                } else {
                    UiUtil.showSimpleBack(activity, SimpleBackPage.KC_PRODUCT, null, 0);
                }
            }
        });
        dialog.setNegativeButton("取消", null);
        dialog.show();
    }

    @Override
    public void doSearch() {
        // The raw search text becomes the filter, and an empty text is the same as clearing it.
        code = mEditText.getText().toString();
        refresh();
    }

    @Override
    public void clearFilter() {
        code = "";
        refresh();
    }
}
