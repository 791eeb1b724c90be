/*
 * Single-line edit screen. The caller passes a "title" and an initial "value" in the intent. The
 * "完成" text in the title bar returns the edited text as the "value" extra with RESULT_OK and
 * closes the screen. A clear icon is shown only while the field holds text, and tapping it empties
 * the field.
 */
package com.veltavio.fastcheck;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.TDevice;

/**
 * 修改编辑页（单行文本）
 */
public class EditTextActivity extends BaseActivity {
    private String title;

    private EditText mEditText;

    private String value;

    private TextView rightTv;

    private ImageView ivClear;

    /**
     * Shows the clear icon only while the field has text; it runs on every change, including
     * changes made by setText.
     */
    private TextWatcher mWatcher = new SimpleTextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            ivClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }

    };

    @Override
    protected int getTitleId() {
        return R.string.edit;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit;
    }

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // Views are wired before the intent value is applied, because mEditText.setText fires the
        // watcher, which needs ivClear to be set already.
        initViews();
        getIntentParams();
    }

    private void initViews() {
        mEditText = (EditText) findViewById(R.id.mEditText);
        mEditText.addTextChangedListener(mWatcher);
        ivClear = (ImageView) findViewById(R.id.ivClear);
        rightTv = (TextView) findViewById(R.id.rightTv);
        rightTv.setText("完成");
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setOnClickListener(this);
        ivClear.setOnClickListener(this);
    }

    private void getIntentParams() {
        title = getIntent().getStringExtra("title");
        value = getIntent().getStringExtra("value");
        // A missing title shows an empty title; a null value leaves the field empty.
        setTitle(title != null ? title : "");
        mEditText.setText(value);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rightTv:
            TDevice.hideSoftKeyboard(mEditText);
            Intent intent = new Intent();
            // The returned value is never null: an empty field returns "".
            intent.putExtra("value", TextUtils.isEmpty(mEditText.getText()) ? "" : mEditText.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
            break;
        case R.id.ivClear:
            // Emptying the field also hides the clear icon, through the watcher.
            mEditText.setText("");
            break;
        default:
            break;
        }

    }

}
