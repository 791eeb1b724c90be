/*
 * Base fragment for the app's pages. It records the host activity and context when attached, and
 * gives subclasses empty hooks for clicks, the title bar's right button and the back key.
 * Wait-dialog calls go to the host, but only when the host implements DialogControl; otherwise
 * showing returns null and hiding does nothing, so subclasses must allow for a null dialog.
 */
package com.veltavio.fastcheck.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.veltavio.fastcheck.dialog.DialogControl;
import com.veltavio.fastcheck.dialog.WaitDialog;

/**
 * 碎片基类：宿主界面、标题栏右侧按钮、返回键和等待对话框
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    protected FragmentActivity activity;
    protected Context context;
    /**
     * 列表请求状态：0 空闲，1 刷新中，2 加载更多中
     */
    protected int mState = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here so subclasses can use activity from onCreate on, which runs after onAttach.
        this.activity = getActivity();
        this.context = context;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * 标题栏右侧按钮
     */
    public void onRightBtnClick(View view) {
    }

    /**
     * 返回键；返回true表示已处理
     */
    public boolean onBackPressed() {
        return false;
    }

    protected WaitDialog showWaitDialog() {
        return showWaitDialog("加载中...");
    }

    protected WaitDialog showWaitDialog(String message) {
        if (activity instanceof DialogControl) {
            return ((DialogControl) activity).showWaitDialog(message);
        }
        return null;
    }

    protected void hideWaitDialog() {
        if (activity instanceof DialogControl) {
            ((DialogControl) activity).hideWaitDialog();
        }
    }

    protected void dialogDismiss() {
        hideWaitDialog();
    }
}
