/*
 * Edits the name of one sample and saves it on the server, then locally. onCreate reads an
 * optional Sample from the "sample" extra, binds the views and pre-fills the name. The title's
 * right icon sends the name through NetUtil. On a positive result code, mHandler stores that code
 * on the same object as a string, saves it through SyncData and finishes.
 */
package com.veltavio.fastcheck.setting;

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
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SyncData;

public class SampleEditActivity extends BaseActivity {
	
	/**
	 * The record being edited. When no extra was passed, saveSample creates a fresh one so the
	 * reply always has an object to update; a passed record keeps its other fields, such as the
	 * type set by the list screen.
	 */
	private Sample sample;

	private EditText etName;
	private ImageView ivRight;
	private View mIvClearName;
	
	/**
	 * Both callbacks hide the wait dialog opened in saveSample.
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
				Result resultBean = JSONObject.parseObject(result, Result.class);
				// Only a positive code saves locally and closes the screen. The numeric code is
				// turned into a string because this record holds its code as text.
				if (resultBean.getCode() > 0) {
					sample.setCode("" + resultBean.getCode());
					SyncData.saveSample(sample);
					finish();
				}
			} catch (Exception e) {
			}
		}
		
	};
	
	private void fullViews() {
		if (sample != null) {
			etName.setText(sample.getSampleName());
		}
	}
	
	private void getIntentParams() {
		sample = (Sample) getIntent().getSerializableExtra("sample");		
	}

	private void initViews() {
		etName = (EditText) findViewById(R.id.et_name);
		mIvClearName = findViewById(R.id.iv_clear_name);
		
		// Attached before fullViews, so setting a pre-filled name also shows the clear icon.
		etName.addTextChangedListener(mNameWatcher);
		
		mIvClearName.setOnClickListener(this);
		
		ivRight = (ImageView) findViewById(R.id.title_right_iv);
		ivRight.setImageResource(R.drawable.ic_done_white_36dp);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setOnClickListener(this);
	}

	private TextWatcher mNameWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        mIvClearName.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
    }
	};
	
	private void saveSample() {
		// Only an empty field is refused; text of spaces is sent as the name.
		if (TextUtils.isEmpty(etName.getText())) {
			AppContext.showToast("请输入样品名称");
		} else {
			showWaitDialog("正在保存...");
			if (sample == null) {
				sample = new Sample();
			}
			sample.setSampleName(etName.getText().toString());
			NetUtil.saveSample(sample, mHandler);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_sample;
	}

	@Override
	protected int getTitleId() {
		return R.string.sample_title;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear_name:
			etName.getText().clear();
			etName.requestFocus();
			break;
		case R.id.title_right_iv:
			saveSample();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra must be read and the views bound before fullViews copies the name into etName.
		getIntentParams();
		initViews();
		fullViews();
	}

}
