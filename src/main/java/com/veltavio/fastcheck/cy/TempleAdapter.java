/*
 * Binds a list of Templet records to rows that show only each record's content text. It uses the
 * holder pattern of RecycleBaseAdapter, so each row's TextView is looked up only once.
 */
package com.veltavio.fastcheck.cy;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.db.Templet;

/**
 * 模板
 *
 */
public class TempleAdapter extends RecycleBaseAdapter {

    /**
     * Kept from the constructor, but inflation uses the parent's context instead.
     */
    private Context context;

    public TempleAdapter(Context context) {
        super();
        this.context = context;
    }


    @Override
    public View onCreateItemView(ViewGroup parent, int viewType) {
        return getLayoutInflater(parent.getContext()).inflate(R.layout.list_cell_templet, null);
    }

    @Override
    protected RecycleBaseAdapter.ViewHolder onCreateItemViewHolder(View view, int viewType) {
        return new ViewHolder(viewType, view);
    }

    @Override
    protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder holder, int position) {

        ViewHolder vh = (ViewHolder) holder;
        // Items in _data are cast to Templet, so the adapter must be given only Templet objects.
        final Templet templet = (Templet) _data.get(position);

        vh.content.setText(templet.getContent());
    }

    static class ViewHolder extends RecycleBaseAdapter.ViewHolder {

        TextView content;

        public ViewHolder(int viewType, View view) {
            super(viewType, view);
            // The view is looked up once here and reused on every later bind of this holder.
            content = (TextView) view.findViewById(R.id.templetContent);

        }
    }

}
