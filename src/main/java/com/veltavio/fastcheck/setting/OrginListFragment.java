/*
 * Shows the sample-origin list fetched from the server and lets a long press delete an entry. Each
 * onResume sends the list request, and its handler mirrors the result into local storage through
 * SyncData and into the adapter. A successful delete sends the same request again. The field list
 * holds the last fetched entries and is what a long-pressed position indexes.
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
import com.veltavio.fastcheck.cy.SelectSampleOriginAdapter;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class OrginListFragment extends BaseListFragment implements AdapterView.OnItemLongClickListener {


    /**
     * Replaced on each successful fetch; the adapter gets the same list, so adapter positions
     * match indexes here.
     */
    private List<SampleOrigin> list = new ArrayList<>();

    @Override
    protected BaseListAdapter getListAdapter() {
        return new SelectSampleOriginAdapter(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }


    /**
     * A null parse result is turned into an empty list. For example, a body of "[]" syncs an empty
     * list and shows the no-data layout, while a non-empty array is synced, shown and hides the
     * empty layout.
     */
    protected AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            AppContext.showToast("网络异常");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String result = new String(responseBody);
            try {
                list = JSONArray.parseArray(result, SampleOrigin.class);
                if (list == null) {
                    list = new ArrayList<>();
                }
                if (list.size() == 0) {
                    SyncData.syncSampleOrigins(list);
                    mAdapter.setList(list);
                    emptyLayout.setErrorType(EmptyLayout.NODATA);
                } else {
                    //同步基础数据
                    SyncData.syncSampleOrigins(list);
                    emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
                    mAdapter.setList(list);
                }
            } catch (Exception e) {
            }
        }
    };


    @Override
    protected void fullViews() {
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Deletes on the server by the entry's id; the row disappears only after mDelHandler
        // reloads the list.
        NetUtil.deleteOrigin(list.get(position).getId(), mDelHandler);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the list is fetched again each time the fragment comes back
        // into view.
        sendRequestData();
    }


    public void onRightBtnClick(View view) {
        SampleOrigin temp = new SampleOrigin();
        UiUtil.showOriginEdit(activity, temp, 0);
    }

    protected AsyncHttpResponseHandler mDelHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            AppContext.showToast("网络异常");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String result = new String(responseBody);
            try {
                Result rs = JSONObject.parseObject(result, Result.class);
                // Only a positive result code counts as a deletion and triggers a reload; zero or
                // a negative code shows nothing.
                if (rs.getCode() > 0) {
                    AppContext.showToast("删除成功");
                    sendRequestData();
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void sendRequestData() {
        // The loading state stays until the success path of mHandler replaces it; the failure path
        // only shows a toast.
        emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        NetUtil.getOriginList(mHandler);
    }
}
