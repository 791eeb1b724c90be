/*
 * ListView adapter base built on a raw list. setList swaps in a new list and refreshes the view,
 * and the count, item and id methods read from that list by position.
 */
package com.veltavio.fastcheck.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView适配器基类，子类只需实现getView
 */
public abstract class BaseListAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List list = new ArrayList();

    public BaseListAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setList(List<?> list) {
        // Null becomes an empty list so getCount never sees null. The given list is held as is, so
        // later outside changes show after the next refresh.
        this.list = list == null ? new ArrayList() : list;
        notifyDataSetChanged();
    }

    public List getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an item's id changes when items move.
        return position;
    }
}
