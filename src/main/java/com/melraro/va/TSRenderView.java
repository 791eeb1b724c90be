/*
 * Abstracts a video render target: its drawing surface, video size, scale-mode byte and the view
 * layout calls that sizing needs.
 */
package com.melraro.va;

import android.view.Surface;
import android.view.ViewGroup;
import android.view.ViewParent;

public interface TSRenderView {

	Surface getSurface();

	void setVideoSize(int width, int height);

	void requestLayout();

	int getWidth();

	ViewParent getParent();

	ViewGroup.LayoutParams getLayoutParams();

	void setScaleMode(byte mode);

	byte getScaleMode();

}
