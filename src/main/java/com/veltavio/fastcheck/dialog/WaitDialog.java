/*
 * Shows a wait dialog that cannot be cancelled and has no title, built from the dialog_wait layout
 * with a single message text. Static helpers act on a dialog that may be null, or forward show and
 * hide requests to a Context that implements DialogControl. Every constructor runs the same setup,
 * so the message view exists before setMessage can be called.
 */
package com.veltavio.fastcheck.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.veltavio.fastcheck.R;

public class WaitDialog extends Dialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private TextView _messageTv;

	public WaitDialog(Context context) {
		super(context);
		init(context);
	}

	public WaitDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	protected WaitDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		init(context);
	}

	private void init(Context context) {
		// Blocks back-key and outside-touch dismissal, so the dialog closes only through dismiss
		// or hide calls.
		setCancelable(false);
		// The no-title feature has to be requested before setContentView below, or the window
		// rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
		_messageTv = (TextView) view.findViewById(R.id.waiting_tv);
		setContentView(view);
	}

	public void setMessage(int resId) {
		_messageTv.setText(resId);
	}

	public void setMessage(String msg) {
		_messageTv.setText(msg);
	}

	/**
	 * The static helpers return false when they acted on a dialog and true when it was null, so a
	 * caller can tell that nothing was shown or closed.
	 */
	public static boolean dismiss(WaitDialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
			return false;
		} else {
			return true;
		}
	}

	public static boolean hide(WaitDialog dialog) {
		if (dialog != null) {
			dialog.hide();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing unless the context implements DialogControl, which then handles showing its own
	 * wait dialog.
	 */
	public static void show(Context context) {
		if (context instanceof DialogControl) {
			((DialogControl) context).showWaitDialog();
		}
	}

	public static boolean show(WaitDialog dialog) {
		if (dialog != null) {
			dialog.show();
			return false;
		} else {
			return true;
		}
	}

	public static void hide(Context context) {
		if (context instanceof DialogControl) {
			((DialogControl) context).hideWaitDialog();
		}
	}

}
