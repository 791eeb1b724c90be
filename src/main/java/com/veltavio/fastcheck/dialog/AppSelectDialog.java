/*
 * Bottom sheet dialog offering two choices and a cancel option. Constructors call init, which
 * inflates the layout, routes both choice views and cancel to this click handler and sets the
 * content. onCreate anchors the window at the bottom at full display width. A choice reports 1 or
 * 2 to the OnSelectClick listener and then dismisses the dialog, while cancel only dismisses it.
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
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;

import com.veltavio.fastcheck.R;

public class AppSelectDialog extends Dialog implements OnClickListener,
		OnCancelListener {
	protected Context context;
	/**
	 * Shared dismiss action; the which argument is ignored, so callers pass 0.
	 */
	protected DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	protected View content;
	protected FrameLayout container;
	protected TextView cancelTv, app1, app2;
	private OnSelectClick mListener;

	public void setOnSelectClick(OnSelectClick lis) {
		this.mListener = lis;
	}

	/**
	 * defStyle is the theme resource handed to Dialog; the one-argument constructor supplies
	 * dialog_bottom.
	 */
	public AppSelectDialog(Context context, int defStyle) {
		super(context, defStyle);
		init(context);
	}

	protected AppSelectDialog(Context context, boolean flag,
                              DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
		init(context);
	}

	public AppSelectDialog(Context context) {
		this(context, R.style.dialog_bottom);
	}

	@SuppressLint("NewApi")
	protected void init(final Context context) {
		this.context = context;
		content = LayoutInflater.from(context).inflate(
				R.layout.dialog_app_select, null);
		app1 = (TextView) content.findViewById(R.id.app1);
		app2 = (TextView) content.findViewById(R.id.app2);
		app1.setOnClickListener(this);
		app2.setOnClickListener(this);
		cancelTv = (TextView) content.findViewById(R.id.cancelTv);
		cancelTv.setOnClickListener(this);
		super.setContentView(content);
	}

	/**
	 * Safe to call getContext here because field initializers run after the super constructor; the
	 * dp_10 dimension is truncated to int pixels.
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
		// Full display width overrides whatever width the theme would give the window.
		p.width = d.getWidth();
		getWindow().setAttributes(p);
	}

	public void setContent(View view) {
		setContent(view, contentPadding);
	}

	/**
	 * Replaces whatever the container holds with this view, padded equally on every side, at full
	 * width and wrapped height.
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
		// The listener is told first and the dialog is dismissed afterwards, so the callback runs
		// while the dialog is still showing; without a listener the tap just closes it.
		case R.id.app1:
			if (this.mListener != null)
				this.mListener.selectClick(1);
			dismissClick.onClick(this, 0);
			break;
		case R.id.app2:
			if (this.mListener != null)
				this.mListener.selectClick(2);
			dismissClick.onClick(this, 0);
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Receives 1 for app1 and 2 for app2.
	 */
	public interface OnSelectClick {
		void selectClick(int t);
	}
}
