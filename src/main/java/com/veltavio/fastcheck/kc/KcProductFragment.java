/*
 * Lists product stock page by page, filtered by a typed code, and tapping a row opens the out page
 * for that product. Paging and JSON parsing follow the base fragment: sendRequestData passes code,
 * mCurrentPage and mCount to NetUtil, and analyticalResult builds Product rows for ProductAdapter.
 * A receiver held from onCreate to onDestroy reloads the list on the freshlog broadcast.
 */
package com.veltavio.fastcheck.kc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.Product;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 库存（产品）：各仓库中产品的库存数量，按编码搜索；点一行进入该产品的出库。随 freshlog 广播刷新。
 */
public class KcProductFragment extends BaseRecycleViewFragment {

    private String code = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.surridge.fastcheck.freshlog");
        // The receiver is registered on the activity and must be paired with the unregister in
        // onDestroy.
        activity.registerReceiver(mReceiver, filter);
        getDate("", "");
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.surridge.fastcheck.freshlog".equals(intent.getAction())) {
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
        return new ProductAdapter(context);
    }

    @Override
    protected void sendRequestData() {
        NetUtil.getProducts(code, mCurrentPage, mCount, getResponseHandler());
    }

    @Override
    protected List<?> analyticalResult(String result) {
        List<Product> list = new ArrayList<Product>();
        // An empty reply yields an empty list instead of null.
        if (!TextUtils.isEmpty(result)) {
            list = JSONArray.parseArray(result, Product.class);
        }
        return list;
    }

    @Override
    public void onItemClick(View view, int position) {
        Bundle bundle = new Bundle();
        // The tapped row's product code goes under the key "code", so the out page opens for that
        // product.
        bundle.putString("code", ((Product) mAdapter.getItem(position)).getCode());
        UiUtil.showSimpleBack(activity, SimpleBackPage.KC_CK, bundle, 0);
    }

    @Override
    public void doSearch() {
        // The search text replaces the filter and the list reloads with it.
        code = mEditText.getText().toString();
        refresh();
    }

    @Override
    public void clearFilter() {
        code = "";
        refresh();
    }
}
