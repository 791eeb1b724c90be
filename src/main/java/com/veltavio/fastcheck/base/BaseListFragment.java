/*
 * List fragment base. onCreateView inflates a shared layout with a filter box, a ListView and an
 * empty layout, then asks the subclass for its adapter. It calls fullViews last, so subclass setup
 * sees every view in place. Tapping the empty layout calls sendRequestData to retry, each edit to
 * the filter box passes the whole text to doFilter, and list taps come back to onItemClick; these
 * hooks do nothing until overridden.
 */
package com.veltavio.fastcheck.base;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.ui.EmptyLayout;
import com.veltavio.fastcheck.util.SimpleTextWatcher;

/**
 * 列表碎片基类：可选的过滤输入框、ListView和空页面
 */
public abstract class BaseListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected EmptyLayout emptyLayout;
    protected ListView listView;
    protected BaseListAdapter mAdapter;
    protected EditText filterEt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_list, container, false);
        filterEt = (EditText) view.findViewById(R.id.filterEt);
        listView = (ListView) view.findViewById(R.id.listview);
        emptyLayout = (EmptyLayout) view.findViewById(R.id.error_layout);
        emptyLayout.setOnLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequestData();
            }
        });
        filterEt.setVisibility(showFilter() ? View.VISIBLE : View.GONE);
        filterEt.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                doFilter(s.toString());
            }
        });
        // Called on every view creation, so a recreated view gets a new adapter and mAdapter
        // always points at the current one.
        mAdapter = getListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        fullViews();
        return view;
    }

    protected abstract BaseListAdapter getListAdapter();

    /**
     * 视图建好后由子类补充设置
     */
    protected void fullViews() {
    }

    protected void sendRequestData() {
    }

    protected boolean showFilter() {
        return false;
    }

    public void doFilter(String filterStr) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
