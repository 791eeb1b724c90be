/*
 * Lists market booths for picking one. The list is fetched again on each onResume, so it refreshes
 * after returning from the booth editor. The right button opens that editor with a new MarkBooth.
 * Tapping a row returns the booth to the calling activity as the "sample" extra with RESULT_OK and
 * finishes it.
 */
package com.veltavio.fastcheck.cy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONArray;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.base.BaseListAdapter;
import com.veltavio.fastcheck.base.BaseListFragment;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class MarkBoothFragment extends BaseListFragment {
    /**
     * Replaced by each successful response; the adapter gets it only when it is non-empty.
     */
    private List<MarkBooth> list = new ArrayList<MarkBooth>();

    @Override
    protected void fullViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here, not once in onCreateView, is what shows a booth saved in the editor.
        sendRequestData();
    }

    @Override
    protected BaseListAdapter getListAdapter() {
        return new SelectMarkBoothAdapter(context);
    }

    @Override
    public void onRightBtnClick(View v) {
        MarkBooth sampleOrigin = new MarkBooth();
        // A blank booth opens the editor in create mode, since MarkBoothActivity fills its field
        // only from a non-null booth name.
        UiUtil.showMarkBoothEdit(activity, sampleOrigin, 0);
    }


    @Override
    protected void sendRequestData() {

        // The loading state stays until a successful response changes it; onFailure only shows a
        // toast.
        emptyLayout.setErrorType(EmptyLayout.NETWORK_LOADING);
        NetUtil.getMarkBoothList(mHandler);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        Intent intent = new Intent();
        // The caller reads the chosen booth from the "sample" extra.
        intent.putExtra("sample", (MarkBooth) mAdapter.getItem(position));
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    protected AsyncHttpResponseHandler mHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            AppContext.showToast("网络异常");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The bytes are decoded with the platform default charset.
            String result = new String(responseBody);
            try {
                // A null parse result becomes an empty list so the no-data layout is shown; a
                // parse exception is swallowed and leaves the loading layout up.
                list = JSONArray.parseArray(result, MarkBooth.class);
                if (list == null) {
                    list = new ArrayList<MarkBooth>();
                }
                if (list.size() == 0) {
                    emptyLayout.setErrorType(EmptyLayout.NODATA);
                } else {
                    emptyLayout.setErrorType(EmptyLayout.HIDE_LAYOUT);
                    mAdapter.setList(list);
                }
            } catch (Exception e) {
            }
        }
    };
}
