/*
 * Creates or edits a sample name. onCreate reads the SampleThree passed as "sampleThree" and
 * prefills the name field. The done icon sends the edited object with NetUtil.saveSampleThree. On
 * a positive result code it stores that code on the object, saves it locally through SyncData and
 * closes; any other reply leaves the screen open.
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
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SyncData;

public class SampleThreeEditActivity extends BaseActivity {
    private EditText etName;
    private View mIvClearName;
    private ImageView ivRight;

    /**
     * Null when no extra was passed; saveSample then creates a new one.
     */
    private SampleThree sample;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        getIntentParams();
        initViews();
        fullViews();
    }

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
                // The server's positive code becomes the sample's code before the local save, so
                // the local copy carries the value the server returned.
                Result r = JSONObject.parseObject(result, Result.class);
                if (r.getCode() > 0) {
                    //更新本地SampleThree
                    sample.setCode(r.getCode());
                    SyncData.saveSampleThree(sample);
                    finish();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Leaves the field empty when no sample was passed.
     */
    private void fullViews() {
        if (sample != null) {
            etName.setText(sample.getSimpleName());
        }
    }

    private void getIntentParams() {
        sample = (SampleThree) getIntent().getSerializableExtra("sampleThree");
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
        return R.string.sample_title;
    }

    @Override
    public void onClick(View v) {
        // The done case falls through to default, which only breaks.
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
     * An empty name only shows a toast; otherwise only the name is changed before the object is
     * sent.
     */
    private void saveSample() {
        if (TextUtils.isEmpty(etName.getText())) {
            AppContext.showToast("请输入样品名称");
        } else {
            showWaitDialog("正在保存...");
            if (sample == null) {
                sample = new SampleThree();
            }
            sample.setSimpleName(etName.getText().toString());
            NetUtil.saveSampleThree(sample, mHandler);
        }
    }


    /**
     * Shows the clear icon only while the name field has text.
     */
    private TextWatcher mNameWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIvClearName.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sample;
    }
}
