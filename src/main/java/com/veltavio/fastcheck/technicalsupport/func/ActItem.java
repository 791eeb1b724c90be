/*
 * Lists every Item from the database in a ListView, lets the user highlight one row, and opens
 * ActItemEdit either to add a new item or to edit the highlighted one. load() fetches the items
 * through FnDatabase.getAll and binds a fresh ItemAdapter. Each row's click handler calls
 * onDictSelected, which keeps the highlighted row in preV/currV and the chosen Item in currItem.
 * onResume clears the selection and calls load() again, so changes saved in ActItemEdit show up
 * when the user returns.
 */
package com.veltavio.fastcheck.technicalsupport.func;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.database.Item;
import com.veltavio.fastcheck.technicalsupport.ActItemEdit;

import java.util.ArrayList;

public class ActItem extends Activity {

	private LinearLayout layoutScreen;
	Button btnAdd, btnEdit, btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_item);

		layoutScreen = (LinearLayout) findViewById(R.id.layoutScreen);
		btnAdd = (Button) findViewById(R.id.btnAdd);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnBack = (Button) findViewById(R.id.btnBack);

		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			Intent i = new Intent(ActItem.this,ActItemEdit.class);
			// Sends an empty string under THE_ITEM_ID rather than an item id, unlike the edit
			// button below.
			i.putExtra("THE_ITEM_ID", "");
			startActivity(i);
			}
		});

		btnEdit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// currItem is null until a row is tapped, after the same row is tapped again, and
				// after every onResume; in those cases Edit does nothing.
				if(currItem==null){
					return ;
				}
				Intent i = new Intent(ActItem.this,ActItemEdit.class);
				i.putExtra("THE_ITEM_ID", currItem.getId());
				startActivity(i);
			}
		});
		
		
		btnBack.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ActItem.this.finish();
			}
		});
		load();
	}

	// 当前选中的item
	private Item currItem;
	private View preV;
	private View currV;

	/**
	 * Three cases: with no previous row, v becomes highlighted; tapping the highlighted row again
	 * clears both the highlight and the selection; tapping another row moves the highlight and the
	 * selection to it.
	 */
	private void onDictSelected(View v, Item it) {
		int black = this.getResources().getColor(R.color.color_black);
		int white = this.getResources().getColor(R.color.color_white);
		int main = this.getResources().getColor(R.color.color_main);

		if (preV == null) {
			// 当前一项为空（初始）
			currV = v;
			preV = v;
			v.setBackgroundColor(main);
			changeRowTextColor(v, white);

			this.currItem = it;
		} else if (preV == v) {
			// 当前点选项为前一项
			currV = null;
			preV = null;
			v.setBackgroundColor(white);
			changeRowTextColor(v, black);

			this.currItem = null;
		} else {
			// 当前点选项和前一项不同
			if (preV.getParent() == v.getParent()) {
				preV.setBackgroundColor(white);
				changeRowTextColor(preV, black);
			}
			preV = v;
			currV = v;
			v.setBackgroundColor(main);
			changeRowTextColor(v, white);

			this.currItem = it;
		}
	}

	/**
	 * Expects a row inflated from list_item_item, since both TextView ids are looked up without a
	 * null check.
	 */
	private void changeRowTextColor(View v, int color) {
		TextView tv;

		tv = (TextView) v.findViewById(R.id.item_item_index);
		tv.setTextColor(color);

		tv = (TextView) v.findViewById(R.id.item_item_name);
		tv.setTextColor(color);
	}

	// 加载数据
	private void load() {

		FnDatabase d = new FnDatabase();
		Object o = d.getAll(this, Item.class);

		// A null result from getAll becomes an empty list, so the adapter never holds null.
		ArrayList<Item> objs = (o == null) ? new ArrayList<Item>() : (ArrayList<Item>) o;
		System.out.println("Item数量：" + objs.size());

		// 将itemAdapter作为数据源赋给list
		ItemAdapter adapter = new ItemAdapter(ActItem.this, objs);
		ListView lv = (ListView) findViewById(R.id.lv_item);
		lv.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only currItem is reset here; preV and currV keep pointing at views from the previous
		// adapter.
		this.currItem = null;
		load();
	}

	// 以下是数据项适配器类
	class ItemAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Item> items;

		public ItemAdapter(Context context, ArrayList<Item> items) {
			inflater = LayoutInflater.from(context);
			this.items = items; 
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the Item at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Inflates a new row on every call instead of reusing the view passed in.
			v = inflater.inflate(R.layout.list_item_item, null);
			final Item obj = items.get(position);

			TextView tvIndex = (TextView) v.findViewById(R.id.item_item_index);
			// Numbering is 1-based, so position 0 shows "1.".
			tvIndex.setText((position + 1) + ".");

			TextView tvName = (TextView) v.findViewById(R.id.item_item_name);
			tvName.setText(obj.getName());

			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDictSelected(v, obj);
				}
			});
			return v;
		}
	}
}
