/*
 * Bottom sheet dialog for choosing between a camera option and a photo option, with a cancel
 * entry. Each constructor calls init, which inflates the dialog_image layout, routes all three
 * text views to this click handler and sets the content. onCreate puts the window at the bottom
 * edge across the full display width. Camera reports 1 and photo reports 2 to the OnSelectClick
 * listener before the dialog is dismissed, while cancel only dismisses it.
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

public class ImageDialog extends Dialog implements OnClickListener,
		OnCancelListener {
	protected Context context;
	/**
	 * Shared dismiss action reused by every branch of onClick; its which argument is ignored.
	 */
	protected DialogInterface.OnClickListener dismissClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	protected View content;
	protected FrameLayout container;
	protected TextView cancelTv, cameraTv, photoTv;
	private OnSelectClick mListener;

	public void setOnSelectClick(OnSelectClick lis) {
		this.mListener = lis;
	}

	public ImageDialog(Context context, int defStyle) {
		super(context, defStyle);
		init(context);
	}

	protected ImageDialog(Context context, boolean flag,
                          DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
		init(context);
	}

	/**
	 * Default theme is dialog_bottom.
	 */
	public ImageDialog(Context context) {
		this(context, R.style.dialog_bottom);
	}

	@SuppressLint("NewApi")
	protected void init(final Context context) {
		this.context = context;
		content = LayoutInflater.from(context).inflate(R.layout.dialog_image,
				null);
		cameraTv = (TextView) content.findViewById(R.id.cameraTv);
		photoTv = (TextView) content.findViewById(R.id.photoTv);
		photoTv.setOnClickListener(this);
		cameraTv.setOnClickListener(this);
		cancelTv = (TextView) content.findViewById(R.id.cancelTv);
		cancelTv.setOnClickListener(this);
		super.setContentView(content);
	}

	/**
	 * Computed during construction after Dialog's constructor, so getContext already returns the
	 * context; the float dimension is cast down to int pixels.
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
		// The window width is set from the default display so the sheet covers the whole screen
		// width.
		p.width = d.getWidth();
		getWindow().setAttributes(p);
	}

	public void setContent(View view) {
		setContent(view, contentPadding);
	}

	/**
	 * Removes any earlier children first, so calling this twice leaves only the latest view, with
	 * equal padding on all sides.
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
		// Choice 1; the callback runs before dismissal, and with no listener the tap only closes
		// the dialog.
		case R.id.cameraTv:
			if (this.mListener != null)
				this.mListener.selectClick(1);
			dismissClick.onClick(this, 0);
			break;
		// Choice 2, handled in the same order as the camera branch.
		case R.id.photoTv:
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
	 * Receives 1 for the camera view and 2 for the photo view.
	 */
	public interface OnSelectClick {
		void selectClick(int t);
	}
}
