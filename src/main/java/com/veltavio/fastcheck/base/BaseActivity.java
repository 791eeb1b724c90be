/*
 * Places every subclass layout set through setContentView(int) under a shared title bar inside a
 * vertical root. The title text and the back button's visibility come from overridable getters.
 * Also owns one reusable wait dialog that shows only while the activity is alive and is dismissed
 * on destroy; screen orientation follows the app-wide setting.
 */
package com.veltavio.fastcheck.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.dialog.DialogControl;
import com.veltavio.fastcheck.dialog.WaitDialog;

/**
 * 界面基类：标题栏（返回、标题、右侧按钮）放在子类布局之上，并提供等待对话框
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, DialogControl {

    private boolean _isVisible;
    private WaitDialog _waitDialog;
    protected TextView titleTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any layout, so the screen starts in the chosen orientation.
        setRequestedOrientation(AppContext.isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 0, the default, skips content setup here; the subclass then sets its content itself.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        _isVisible = true;
    }

    protected int getLayoutId() {
        return 0;
    }

    protected int getTitleId() {
        return R.string.app_name;
    }

    protected boolean hasBackBtn() {
        return true;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The root is inflated without a parent, then the subclass layout is appended after the
        // title bar.
        LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        getLayoutInflater().inflate(layoutResID, root, true);
        super.setContentView(root);
        titleTv = (TextView) findViewById(R.id.title_tv);
        // getTitleId runs during super.onCreate, so overrides must not depend on fields the
        // subclass sets later in its onCreate.
        titleTv.setText(getTitleId());
        titleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleClick(v);
            }
        });
        View back = findViewById(R.id.title_back);
        // INVISIBLE keeps the button's space, so the title does not shift.
        back.setVisibility(hasBackBtn() ? View.VISIBLE : View.INVISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // titleTv is null until setContentView(int) has run.
        if (titleTv != null) {
            titleTv.setText(title);
        }
    }

    public void onTitleClick(View v) {
    }

    @Override
    public void onClick(View v) {
    }

    public void set_isVisible(boolean isVisible) {
        _isVisible = isVisible;
    }

    @Override
    public WaitDialog showWaitDialog() {
        return showWaitDialog(R.string.loading);
    }

    @Override
    public WaitDialog showWaitDialog(int resid) {
        return showWaitDialog(getString(resid));
    }

    @Override
    public WaitDialog showWaitDialog(String message) {
        // Returns null once the activity is destroyed or finishing, so callers must allow for a
        // null dialog.
        if (!_isVisible || isFinishing()) {
            return null;
        }
        if (_waitDialog == null) {
            _waitDialog = new WaitDialog(this, R.style.loading_dialog);
        }
        _waitDialog.setMessage(message);
        _waitDialog.show();
        return _waitDialog;
    }

    @Override
    public void hideWaitDialog() {
        if (_waitDialog != null) {
            _waitDialog.dismiss();
            // Dropped so that the next show builds a fresh dialog.
            _waitDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing first avoids leaving a dialog window on a destroyed activity.
        hideWaitDialog();
        _isVisible = false;
        super.onDestroy();
    }
}
