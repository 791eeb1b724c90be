package com.veltavio.fastcheck.dialog;

/**
 * Showing and hiding of a shared wait dialog, with the message given as plain text or as a string
 * resource id.
 */
public interface DialogControl {

	WaitDialog showWaitDialog();

	WaitDialog showWaitDialog(String message);

	WaitDialog showWaitDialog(int resid);

	void hideWaitDialog();

}
