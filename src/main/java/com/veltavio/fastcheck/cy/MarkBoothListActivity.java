/*
 * Hosts a MarkBoothFragment in R.id.container and passes clicks on the title's right icon to that
 * fragment's onRightBtnClick, so loading and selection stay in the fragment.
 */
package com.veltavio.fastcheck.cy;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;

/**
 * 选择摊位（样品来源）：摊位列表，点选返回 sample（MarkBooth），右上角新增摊位
 */
public class MarkBoothListActivity extends BaseActivity {

    /**
     * Kept so the title-icon click reaches the same fragment instance that was placed in the
     * container in onCreate.
     */
    private MarkBoothFragment fragment;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_mark_booth_list;
    }

    @Override
    protected int getTitleId() {
        return R.string.select_booth;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new MarkBoothFragment();
        // replace leaves this fragment as the only one in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        ImageView ivRight = (ImageView) findViewById(R.id.title_right_iv);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_right_iv) {
            fragment.onRightBtnClick(v);
        }
    }
}
