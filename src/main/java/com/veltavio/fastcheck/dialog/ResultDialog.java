/*
 * Bottom sheet dialog that lists test item results in a ListView backed by a
 * TestItemResultListAdapter, with a cancel option. init builds the adapter and attaches it to the
 * list view, so setList can be called any time after construction to hand a new list to the
 * adapter. Tapping a row reports its position to the OnSelectClick listener and then dismisses the
 * dialog, while cancel only dismisses it. onCreate places the window at the bottom at full display
 * width.
 */
package com.veltavio.fastcheck.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.bean.TestItemResult;
import com.veltavio.fastcheck.jc.TestItemResultListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ResultDialog extends Dialog implements OnClickListener,
		OnCancelListener, AdapterView.OnItemClickListener {
	private TestItemResultListAdapter adapter;
	private ListView mlistview;
	/**
	 * Starts as an empty list and is replaced by setList; this class only keeps it, and the
	 * adapter is handed the same reference in setList.
	 */
	private List<TestItemResult> list = new ArrayList<>();
	protected Context context;
	protected DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	protected View content;
	protected FrameLayout container;
	protected TextView cancelTv;
	private OnSelectClick mListener;

	public ResultDialog(Context context, int defStyle) {
		super(context, defStyle);
		init(context);
	}

	protected ResultDialog(Context context, boolean flag,
                           DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
		init(context);
	}

	public void setOnSelectClick(OnSelectClick lis) {
		this.mListener = lis;
	}

	/**
	 * Relies on the adapter created in init, which every constructor runs before returning.
	 */
	public void setList(List<TestItemResult> list){
		this.list = list;
		adapter.setList(list);
	}

	public ResultDialog(Context context) {
		this(context, R.style.dialog_bottom);
	}

	@SuppressLint("NewApi")
	protected void init(final Context context) {
		this.context = context;
		content = LayoutInflater.from(context).inflate(
				R.layout.dialog_result, null);
		mlistview = (ListView) content.findViewById(R.id.mlistview);
		// The adapter is created before any list is supplied, so the list view starts empty until
		// setList is called.
		adapter = new TestItemResultListAdapter(context);
		mlistview.setAdapter(adapter);
		mlistview.setOnItemClickListener(this);
		cancelTv = (TextView) content.findViewById(R.id.cancelTv);
		cancelTv.setOnClickListener(this);
		super.setContentView(content);
	}

	/**
	 * Valid because field initializers run once the Dialog super constructor has returned; the
	 * dimension is truncated to int pixels.
	 */
	private final int contentPadding = (int) getContext().getResources()
			.getDimension(R.dimen.dp_10);

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getWindow().setGravity(Gravity.BOTTOM);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.width = d.getWidth();
		getWindow().setAttributes(p);
	}

	public void setContent(View view) {
		setContent(view, contentPadding);
	}

	/**
	 * Clears the container and adds the view with equal padding at full width and wrapped height.
	 */
	public void setContent(View view, int padding) {
		container.removeAllViews();
		container.setPadding(padding, padding, padding, padding);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		container.addView(view, lp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelTv:
			dismissClick.onClick(this, 0);
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	public interface OnSelectClick {
		void selectClick(int t);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		if (this.mListener != null)
			this.mListener.selectClick(i);
		dismissClick.onClick(this, 0);
	}
}
