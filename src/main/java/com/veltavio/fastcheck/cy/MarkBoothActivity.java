/*
 * Creates or edits a market booth from a single number field. onCreate reads the MarkBooth passed
 * as "sampleOrigin" and prefills the field with its name minus the "号摊位" suffix. The done icon
 * then rebuilds the name from the number, adds the login user's market id and name, and posts it
 * with NetUtil.saveMarkBooth. The screen closes only when the reply parses and its code is
 * positive.
 */
package com.veltavio.fastcheck.cy;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;

public class MarkBoothActivity extends BaseActivity {
    private EditText etName;
    private View mIvClearName;
    private ImageView ivRight;

    /**
     * Null when no extra was passed; saveSample then creates a new one.
     */
    private MarkBooth sampleOrigin;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        getIntentParams();
        initViews();
        fullViews();
    }

    /**
     * A reply that fails to parse, or has a code of zero or below, leaves the screen open with no
     * message.
     */
    protected BaseAsyncHttpResponseHandler mHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast("网络异常");
        }

        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            try {
                Result r = JSONObject.parseObject(result, Result.class);
                if (r.getCode() > 0) {
                    finish();
                }
            } catch (Exception e) {
            }
        }
    };


    private void fullViews() {
        if (sampleOrigin != null) {
            String boothName = sampleOrigin.getBoothName();
            // Strips the suffix so only the number is edited, e.g. "12号摊位" becomes "12"; names
            // without the suffix are shown unchanged.
            if (boothName != null && boothName.endsWith("号摊位")) {
                boothName = boothName.substring(0, boothName.length() - "号摊位".length());
            }
            etName.setText(boothName);
        }
    }

    private void getIntentParams() {
        sampleOrigin = (MarkBooth) getIntent().getSerializableExtra("sampleOrigin");
    }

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
    protected int getTitleId() {
        return R.string.twmc;
    }

    @Override
    public void onClick(View v) {
        // The done case falls through to default, which only breaks, so one tap saves once.
        switch (v.getId()) {
            case R.id.iv_clear_name:
                etName.getText().clear();
                etName.requestFocus();
                return;
            case R.id.title_right_iv:
                saveSample();
            default:
                break;
        }
    }

    /**
     * An empty field only shows a toast and sends nothing; otherwise the wait dialog stays up
     * until mHandler hides it.
     */
    private void saveSample() {
        if (TextUtils.isEmpty(etName.getText())) {
            AppContext.showToast("请输入摊位编号");
        } else {
            showWaitDialog("正在保存...");
            if (sampleOrigin == null) {
                sampleOrigin = new MarkBooth();
            }
            // The display name is built from the number in the field; the prefill shows the
            // number without the suffix, so editing "5号摊位" without changes saves "5号摊位".
            sampleOrigin.setBoothName(etName.getText().toString() + "号摊位");
            // The id is set to 0 for both new and passed-in booths.
            sampleOrigin.setId(0);
            sampleOrigin.setBoothnumber(etName.getText().toString());
            sampleOrigin.setMarkid(Integer.valueOf(AppContext.getLoginUser().getMakid()));
            sampleOrigin.setMkname(AppContext.getLoginUser().getMkname());
            NetUtil.saveMarkBooth(sampleOrigin, mHandler);
        }
    }


    /**
     * Shows the clear icon only while the field has text.
     */
    private TextWatcher mNameWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIvClearName.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_markbooth;
    }
}
