/*
 * RecyclerView adapter base holding the data list, listener wiring and a footer row. Subclasses
 * create and bind normal rows through three abstract hooks, and this class attaches the click and
 * long-click listeners to each new row. The footer is one extra row after the data, shown in every
 * state but STATE_LESS_ONE_PAGE, with text chosen by the current state. Every data or state change
 * calls notifyDataSetChanged, so the whole list is rebound.
 */
package com.veltavio.fastcheck.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView适配器基类：数据、点击监听，以及按加载状态显示的底部行
 */
public abstract class RecycleBaseAdapter extends RecyclerView.Adapter<RecycleBaseAdapter.ViewHolder> {

    /** 还有下一页 */
    public static final int STATE_LOAD_MORE = 1;
    /** 已全部加载 */
    public static final int STATE_NO_MORE = 2;
    /** 不足一页，不显示底部行 */
    public static final int STATE_LESS_ONE_PAGE = 4;
    /** 下一页加载失败，点击重试 */
    public static final int STATE_NETWORK_ERROR = 5;
    /** 无数据 */
    public static final int STATE_EMPTY = 6;
    /** 加载中 */
    public static final int STATE_LOADING = 7;
    /** 加载出错，点击重试 */
    public static final int STATE_ERROR = 8;

    /**
     * getItemViewType gives every data row type 0, so this negative value keeps the footer apart.
     */
    protected static final int TYPE_FOOTER = -1;

    /**
     * Shared by all adapters. getLayoutInflater replaces it whenever a different context object
     * asks, so the cached inflater belongs to the last caller's context.
     */
    private static LayoutInflater mInflater;

    protected List _data = new ArrayList();
    /**
     * A new adapter starts in STATE_LESS_ONE_PAGE, so it shows no footer until setState is called.
     */
    private int state = STATE_LESS_ONE_PAGE;
    private String emptyText;

    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private OnSingleViewClickListener onSingleViewClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view);
    }

    public interface OnSingleViewClickListener {
        void onSingleViewClick(View view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int viewType;

        public ViewHolder(int viewType, View v) {
            super(v);
            this.viewType = viewType;
        }
    }

    protected static LayoutInflater getLayoutInflater(Context context) {
        if (mInflater == null || mInflater.getContext() != context) {
            mInflater = LayoutInflater.from(context);
        }
        return mInflater;
    }

    protected abstract View onCreateItemView(ViewGroup parent, int viewType);

    protected abstract ViewHolder onCreateItemViewHolder(View view, int viewType);

    protected abstract void onBindItemViewHolder(ViewHolder holder, int position);

    public void setOnItemClickListener(OnItemClickListener l) {
        onItemClickListener = l;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        onItemLongClickListener = l;
    }

    public void setOnSingleViewClickListener(OnSingleViewClickListener l) {
        onSingleViewClickListener = l;
    }

    public void setState(int state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public int getState() {
        return state;
    }

    public void setEmptyText(String text) {
        emptyText = text;
        notifyDataSetChanged();
    }

    public List getData() {
        return _data;
    }

    public void clear() {
        _data.clear();
        notifyDataSetChanged();
    }

    public void addData(List<?> data) {
        if (data != null) {
            // Items are appended. Null data adds nothing but still refreshes.
            _data.addAll(data);
        }
        notifyDataSetChanged();
    }

    public int getDataSize() {
        return _data.size();
    }

    /**
     * Valid only for positions below getDataSize; the footer sits one past the data and has no
     * item.
     */
    public Object getItem(int position) {
        return _data.get(position);
    }

    private boolean hasFooter() {
        return state != STATE_LESS_ONE_PAGE;
    }

    @Override
    public int getItemCount() {
        // Example: 10 items in STATE_NO_MORE give 11 rows, the last one the footer; in
        // STATE_LESS_ONE_PAGE they give 10.
        return _data.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 10 items and a footer, only position 10 is TYPE_FOOTER. With no items and
        // STATE_EMPTY, position 0 is the footer, which is how the empty text shows.
        return hasFooter() && position == _data.size() ? TYPE_FOOTER : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setId(R.id.list_footer);
            footer.setGravity(Gravity.CENTER);
            // 12 dp in pixels; at density 2.0 this is 24 px on each side.
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            footer.setPadding(pad, pad, pad, pad);
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // state is read at click time, not when the footer was built. The footer
                    // becomes clickable as soon as setState moves to STATE_NETWORK_ERROR or
                    // STATE_ERROR.
                    if ((state == STATE_NETWORK_ERROR || state == STATE_ERROR) && onSingleViewClickListener != null) {
                        onSingleViewClickListener.onSingleViewClick(v);
                    }
                }
            });
            return new ViewHolder(viewType, footer);
        }
        final View view = onCreateItemView(parent, viewType);
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(v);
            }
        });
        // The subclass wraps the view, which already carries its listeners. It must give a view
        // type other than TYPE_FOOTER, or onBindViewHolder will treat the row as the footer.
        return onCreateItemViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.viewType == TYPE_FOOTER) {
            ((TextView) holder.itemView).setText(footerText(holder.itemView.getContext()));
            return;
        }
        onBindItemViewHolder(holder, position);
    }

    private String footerText(Context context) {
        switch (state) {
            case STATE_LOAD_MORE:
            case STATE_LOADING:
                return context.getString(R.string.list_loading);
            case STATE_NO_MORE:
                return context.getString(R.string.list_no_more);
            case STATE_NETWORK_ERROR:
            case STATE_ERROR:
                return context.getString(R.string.list_error_retry);
            case STATE_EMPTY:
                return emptyText != null ? emptyText : context.getString(R.string.list_empty);
            default:
                // Any other state code gives a blank footer. STATE_LESS_ONE_PAGE never gets here
                // because it has no footer row.
                return "";
        }
    }
}
