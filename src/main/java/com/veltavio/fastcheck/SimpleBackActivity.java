/*
 * Reads a SimpleBackPage name from the launching intent. Its title goes to the title bar and its
 * class becomes the single fragment in R.id.container. The right title button, the back key and
 * activity results are routed to that fragment when it is a BaseFragment.
 */
package com.veltavio.fastcheck;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseFragment;

/**
 * 承载一个 SimpleBackPage 页面的界面：标题栏右侧按钮交给页面的 onRightBtnClick，
 * 返回键先问页面的 onBackPressed，界面结果转给页面
 */
public class SimpleBackActivity extends BaseActivity {

    public static final String BUNDLE_KEY_PAGE = "BUNDLE_KEY_PAGE";
    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";

    private Fragment fragment;

    private SimpleBackPage getPage() {
        // Enum.valueOf throws on a missing or unknown name, so callers must pass a constant's
        // exact name.
        return SimpleBackPage.valueOf(getIntent().getStringExtra(BUNDLE_KEY_PAGE));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_simple_fragment;
    }

    @Override
    protected int getTitleId() {
        return getPage().getTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager has already restored the page, so a new one is
        // built only when none is found.
        fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, getPage().getClz().getName(),
                    getIntent().getBundleExtra(BUNDLE_KEY_ARGS));
            // commitNow attaches the fragment at once, before the right-button check below.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitNow();
        }
        if (fragment instanceof BaseFragment && hasRightBtn(fragment)) {
            ImageView right = (ImageView) findViewById(R.id.title_right_iv);
            right.setVisibility(View.VISIBLE);
            right.setOnClickListener(this);
        }
    }

    /**
     * 页面覆盖了 onRightBtnClick(View) 才显示右侧按钮
     */
    private static boolean hasRightBtn(Fragment f) {
        try {
            // getMethod sees only public methods, inherited ones included; a declaring class other
            // than BaseFragment means the page overrides the method.
            return f.getClass().getMethod("onRightBtnClick", View.class).getDeclaringClass() != BaseFragment.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_iv && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onRightBtnClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        // The page returns true when it has consumed the back press.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 页面经由宿主启动的界面（activity.startActivityForResult）的结果转给页面；
        // 页面自己启动的结果已由 FragmentActivity 送达
        if (fragment != null && (requestCode >> 16) == 0) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
