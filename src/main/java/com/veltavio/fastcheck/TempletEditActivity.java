/*
 * Edits an existing template or adds a new one. An existing Templet may arrive as the "templet"
 * serializable extra, and its content fills the input. Saving requires non-empty text and creates
 * a new Templet when none was passed. The template is then stored through
 * SyncData.saveOrUpdateTemple, a broadcast is sent so other screens can refresh, and the screen
 * closes. The done icon in the title bar triggers the save, and the clear icon empties the input.
 */
package com.veltavio.fastcheck;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.Utils;

/**
 * 模板编辑/新增页
 */
public class TempletEditActivity extends BaseActivity {

    private ImageView ivRight;

    // 模板内容输入框
    private EditText etName;

    /**
     * Uses mIvClearName, which initViews assigns before this watcher is attached, so the field is
     * set whenever the watcher runs.
     */
    private TextWatcher mNameWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIvClearName.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }

    };

    // 输入框右端清除按钮
    private View mIvClearName;
    private Templet templet;

    @Override
    protected int getTitleId() {
        return R.string.edit;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_temple_edit;
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Order matters here: the template is read and the views are found before fullViews runs,
        // and its setText happens after the watcher is attached, so the clear icon matches the
        // loaded content.
        getIntentParams();
        initViews();
        fullViews();
    }

    /**
     * 配置界面视图
     */
    private void fullViews() {
        if(templet!=null){
            etName.setText(templet.getContent());
        }

    }

    private void getIntentParams() {

        // Null when no extra was sent, which puts the screen in add mode.
        templet=(Templet)getIntent().getSerializableExtra("templet");
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        etName = (EditText) findViewById(R.id.et_name);
        mIvClearName = findViewById(R.id.iv_clear_name);
        etName.addTextChangedListener(mNameWatcher);
        mIvClearName.setOnClickListener(this);
        ivRight = (ImageView) findViewById(R.id.title_right_iv);
        ivRight.setImageResource(R.drawable.ic_done_white_36dp);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.iv_clear_name:
            etName.getText().clear();
            // Focus returns to the field so the user can type replacement text straight away.
            etName.requestFocus();
            break;
        case R.id.title_right_iv:
            saveSample();
            break;
        default:
            break;
        }

    }

    /**
     * 保存信息
     */
    private void saveSample() {
          // Empty input only shows a toast and keeps the screen open; nothing is saved.
          if(TextUtils.isEmpty(etName.getText())){
              AppContext.showToast("请输入内容");
              return;
          }
        Utils.hideSoftKeyboard(etName);
        showWaitDialog("正在保存...");
        // With no template passed in, a new one is created here; otherwise the object that was
        // passed in is updated.
        if(templet==null){
            templet =new Templet();
        }
        templet.setContent(etName.getText().toString());
        SyncData.saveOrUpdateTemple(templet);
        hideWaitDialog();
        // The broadcast carries no extras, so receivers learn only that the templates changed.
        Intent intent =new Intent("com.surridge.fastcheck.freshtemplet");
        sendBroadcast(intent);
        // The screen finishes without setResult, so the caller must rely on the broadcast rather
        // than an activity result.
        finish();
    }

}
