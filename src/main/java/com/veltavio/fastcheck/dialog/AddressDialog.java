/*
 * Bottom sheet dialog that shows an address and a cancel option. Every constructor runs init,
 * which inflates the layout, routes both text views to this click handler and sets the view as the
 * content. onCreate then pins the window to the bottom edge at full display width. Tapping the
 * address forwards to the registered OnSelectClick without dismissing, while cancel dismisses.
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

public class AddressDialog extends Dialog implements OnClickListener,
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
	protected TextView cancelTv, adressNameTv;
	private OnSelectClick mListener;

	public void setOnSelectClick(OnSelectClick lis) {
		this.mListener = lis;
	}

	public AddressDialog(Context context, int defStyle) {
		super(context, defStyle);
		init(context);
	}

	protected AddressDialog(Context context, boolean flag,
                            DialogInterface.OnCancelListener listener) {
		super(context, flag, listener);
		init(context);
	}

	/**
	 * Uses dialog_bottom as the default theme passed on to Dialog.
	 */
	public AddressDialog(Context context) {
		this(context, R.style.dialog_bottom);
	}

	@SuppressLint("NewApi")
	protected void init(final Context context) {
		this.context = context;
		content = LayoutInflater.from(context).inflate(
				R.layout.dialog_address, null);
		adressNameTv = (TextView) content.findViewById(R.id.adressNameTv);
		adressNameTv.setOnClickListener(this);
		cancelTv = (TextView) content.findViewById(R.id.cancelTv);
		cancelTv.setOnClickListener(this);
		super.setContentView(content);
	}

	/**
	 * Field initializers run after the Dialog super constructor returns, so getContext is already
	 * valid here; the dimension is truncated to whole pixels.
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
		// Width is taken from the default display, so the window spans the full screen width
		// whatever the style sets.
		p.width = d.getWidth();
		getWindow().setAttributes(p);
	}

	public void setContent(View view) {
		setContent(view, contentPadding);
	}

	/**
	 * Clears the container, applies the same padding to all four sides and adds the view at full
	 * width and wrapped height; the one-argument form passes contentPadding.
	 */
	public void setContent(View view, int padding) {
		container.removeAllViews();
		container.setPadding(padding, padding, padding, padding);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		container.addView(view, lp);
	}
	public void setAddress(String name){
		adressNameTv.setText(name);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adressNameTv:
			// Without a listener the tap does nothing, and in both cases the dialog stays open.
			if (this.mListener != null)
				this.mListener.selectClick();
			break;
		case R.id.cancelTv:
			dismissClick.onClick(this, 0);
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	public interface OnSelectClick {
		void selectClick();

	}
}
