/*
 * Binds the TestItemNew objects in the base adapter's _data to rows of list_item_item, showing
 * each item's name and a one-based index. The handler passed in by the owning fragment is kept in
 * mhandler.
 */
package com.veltavio.fastcheck.guobiao;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.RecycleBaseAdapter;
import com.veltavio.fastcheck.bean.TestItemNew;

public class TestItemListAdapter extends RecycleBaseAdapter {
	private Context context;
    private Handler mhandler;

	public TestItemListAdapter(Context context,Handler handler){
		this.context = context;
        this.mhandler = handler;
	}

    @Override
	public View onCreateItemView(final ViewGroup parent, int viewType) {
		return getLayoutInflater(parent.getContext()).inflate(R.layout.list_item_item, parent, false);
	}

	@Override
	protected RecycleBaseAdapter.ViewHolder onCreateItemViewHolder(View view, int viewType) {
		return new ViewHolder(viewType, view);
	}

	@Override
	protected void onBindItemViewHolder(RecycleBaseAdapter.ViewHolder holder, final int position) {
		ViewHolder vh = (ViewHolder) holder;
		// Skips binding while _data is empty; otherwise position 0 shows index "1" with the first
		// item's name.
		if (_data.size() != 0) {
			TestItemNew testItem = (TestItemNew) _data.get(position);
			vh.sampleName.setText(testItem.getItemName());
			vh.index.setText(position+1+"");
		}
	}

	static class ViewHolder extends RecycleBaseAdapter.ViewHolder {
		TextView sampleName;
		TextView index;

		public ViewHolder (int viewType, View view) {
			// Looks up both text views once per holder, so each bind only sets text.
			super(viewType, view);
            sampleName = (TextView) view.findViewById(R.id.item_item_name);
            index = (TextView) view.findViewById(R.id.item_item_index);
		}
	}
}
