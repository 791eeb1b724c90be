/*
 * Callback that MyFramelayout calls when the dragged knob is released or the touch is cancelled.
 */
package com.melraro.va.app.fragment;

interface OnTouchEndListener {
	public boolean onTouchEnd();
}
