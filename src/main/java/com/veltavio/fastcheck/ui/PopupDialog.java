/*
 * Wraps a PopupWindow that opens as a drop-down below a fixed anchor view. show, hide and
 * isShowing all act on the one window built in the constructor.
 */
package com.veltavio.fastcheck.ui;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 锚定在某个视图下方的弹出菜单
 */
public class PopupDialog {

    private final View anchor;
    private final PopupWindow window;

    public PopupDialog(Activity activity, View anchor, View content) {
        this.anchor = anchor;
        // Passing true makes the window focusable, so it takes key and touch input while it is
        // open.
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Setting a background drawable lets an outside touch dismiss the window on older platform
        // versions.
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
        window.setOutsideTouchable(true);
    }

    public void show() {
        window.showAsDropDown(anchor);
    }

    public void hide() {
        window.dismiss();
    }

    public boolean isShowing() {
        return window.isShowing();
    }
}
