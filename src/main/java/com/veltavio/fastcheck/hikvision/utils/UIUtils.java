/*
 * Shows short toasts and manages one loading dialog that is shared by the whole app and held in a
 * static field. Each show overload first cancels the tracked dialog and returns without showing
 * anything if the activity is finishing. It then sets isCancelable and builds a new dialog through
 * createLoadingDialog. The order matters because createLoadingDialog reads isCancelable instead of
 * taking it as a parameter. Three of the four overloads do nothing while a dialog is already
 * showing, so their message is not applied. The String-only overload always replaces the current
 * dialog.
 */
package com.veltavio.fastcheck.hikvision.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veltavio.fastcheck.R;

public class UIUtils {

    /**
     * Read by createLoadingDialog for both back-key and outside-touch cancelling. Each show
     * overload sets it just before building, so a direct call to createLoadingDialog uses whatever
     * value was set last, which starts as false.
     */
    private static boolean isCancelable = false;
    /**
     * The only dialog tracked. A new show call can reach an earlier dialog only through this
     * field, so it must be reassigned on every build.
     */
    private static Dialog dialog;

    public static void showToast(final Context c, final int resId) {
        Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(final Context c, final String desc) {
        Toast.makeText(c, desc, Toast.LENGTH_SHORT).show();
    }


    /**
     * 对话框
     */
    public static void cancelProgressDialog() {
        if (dialog != null) {
            try {
                // Exceptions from cancel are swallowed. The field is then cleared in every case,
                // so the next show call always builds a fresh dialog.
                dialog.cancel();
            } catch (Exception e) {
            }
            dialog = null;
        }
    }

    public static void showLoadingProgressDialog(Activity activity, int resId) {
        // If a dialog is already visible the call is ignored, so the new resId text does not
        // replace the old message.
        if (dialog == null || !dialog.isShowing()) {
            cancelProgressDialog();
            if (activity.isFinishing())
                return;
            isCancelable = true;
            dialog = createLoadingDialog(activity, activity.getString(resId));
            dialog.show();
        }
    }

    /**
     * Unlike the other overloads, there is no isShowing check here. A visible dialog is always
     * cancelled and replaced, which updates its message.
     */
    public static void showLoadingProgressDialog(Activity activity, String msg) {
        cancelProgressDialog();
        if (activity.isFinishing())
            return;
        isCancelable = true;
        dialog = createLoadingDialog(activity, msg);
        dialog.show();
    }

    public static void showLoadingProgressDialog(Activity activity, int resId,
                                                 boolean cancelable) {
        if (dialog == null || !dialog.isShowing()) {
            cancelProgressDialog();
            if (activity.isFinishing())
                return;
            isCancelable = cancelable;
            dialog = createLoadingDialog(activity, activity.getString(resId));
            // A failure in show is ignored, but the field still holds the unshown dialog. Because
            // isShowing is then false, the next show call cancels it and builds a new one.
            try {
                dialog.show();
            } catch (Exception e) {
            }
        }
    }

    public static void showLoadingProgressDialog(Activity activity, String msg,
                                                 boolean cancelable) {
        if (dialog == null || !dialog.isShowing()) {
            cancelProgressDialog();
            if (activity.isFinishing())
                return;
            isCancelable = cancelable;
            dialog = createLoadingDialog(activity, msg);
            dialog.show();
        }
    }

    /**
     * Builds the dialog without showing it. Its cancel behavior comes from the current static
     * isCancelable, not from the caller.
     */
    public static Dialog createLoadingDialog(Activity activity, String msg) {
        View v = LayoutInflater.from(activity).inflate(R.layout.hikvi_progress_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局
        ImageView loadingImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        // 加载动画
        Animation loadingAnimation = AnimationUtils.loadAnimation(activity, R.anim.loading_animation);
        // 使用ImageView显示动画
        loadingImage.startAnimation(loadingAnimation);
        tipTextView.setText(msg);// 设置加载信息

        Dialog loadingDialog = new Dialog(activity, R.style.loading_dialog);// 创建自定义样式dialog
        if (loadingDialog.getWindow() != null) {
            // A ColorDrawable with no color is fully transparent, so only the inflated layout is
            // visible instead of the style's default window background.
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable());
        }

        loadingDialog.setCancelable(isCancelable);
        loadingDialog.setCanceledOnTouchOutside(isCancelable);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

        return loadingDialog;
    }
}
