/*
 * Binds Product items from the base adapter's data list to rows showing code, count and name.
 * onCreateItemView inflates a row, onCreateItemViewHolder wraps it in a holder that finds the
 * three text views once, and onBindItemViewHolder copies one product into them.
 */
package com.veltavio.fastcheck.kc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.Product;

public class ProductAdapter extends RecycleBaseAdapter {

    private Context context;

    /**
     * Looks up the row's text views once, so binding a row only sets text.
     */
    static class ViewHolder extends RecycleBaseAdapter.ViewHolder {

        TextView code;
        TextView count;
        TextView name;

        public ViewHolder(int type, View v) {

            super(type, v);
            code = (TextView) v
                    .findViewById(R.id.code);
            count = (TextView) v
                    .findViewById(R.id.count);
            name = (TextView) v
                    .findViewById(R.id.name);
        }

    }

    public ProductAdapter(Context context){
        this.context = context;
    }

    @Override
    public View onCreateItemView(ViewGroup parent, int viewType) {

        return getLayoutInflater(parent.getContext()).inflate(
                R.layout.list_cell_product_log, null);
    }

    @Override
    protected RecycleBaseAdapter.ViewHolder onCreateItemViewHolder(
            View view, int viewType) {

        return new ProductAdapter.ViewHolder(viewType, view);
    }

    @Override
    protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder viewHolder,
                                        final int position) {
        ProductAdapter.ViewHolder vh = (ProductAdapter.ViewHolder) viewHolder;
        // Nothing is bound while the data list is empty.
        if (_data.size() == 0)
            return;
        Product log = (Product) _data.get(position);
        vh.code.setText(log.getCode());

        // The int count is turned into a string first, e.g. 7 becomes "7"; passing the int itself
        // would call the resource-id overload of setText.
        vh.count.setText(log.getCount()+"");

        vh.name.setText(log.getName());
    }
}
