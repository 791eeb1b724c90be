/*
 * Edits the name of one sample type and saves it on the server, then locally. onCreate reads an
 * optional SampleType from the "sampleType" extra, binds the views and pre-fills the name. The
 * title's right icon sends the entered name through NetUtil. On a positive result code, mHandler
 * writes that code onto the same object as text, saves it through SyncData and closes the screen.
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
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SyncData;

public class SampleTypeEditActivity extends BaseActivity {
	
	/**
	 * The type being edited. If the extra is absent, saveSampleType creates one, so the success
	 * callback always has an object to write the code into.
	 */
	private SampleType sampleType;

	private EditText etName;
	private ImageView ivRight;
	private View mIvClearName;
	
	/**
	 * Both callbacks close the wait dialog that saveSampleType opened before the request.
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
				Result reusltBean = JSONObject.parseObject(result, Result.class);
				// A positive code is the saved type's code. It is stored as a string on the record
				// before the local save, so the local copy matches the server. Other codes keep
				// the screen open.
				if (reusltBean.getCode() > 0) {
					sampleType.setCode("" + reusltBean.getCode());
					SyncData.saveSampleType(sampleType);
					finish();
				}
			} catch (Exception e) {
			}
		}
		
	};
	
	private void fullViews() {
		if (sampleType != null) {
			etName.setText(sampleType.getTypeName());
		}
	}
	
	private void getIntentParams() {
		sampleType = (SampleType) getIntent().getSerializableExtra("sampleType");		
	}

	public void initViews() {
		etName = (EditText) findViewById(R.id.et_name);
		mIvClearName = findViewById(R.id.iv_clear_name);
		
		// Registered before fullViews runs, so the pre-filled name also shows the clear icon.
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
	
	private void saveSampleType() {
		// Only a zero-length name is refused; whitespace still counts as a name.
		if (TextUtils.isEmpty(etName.getText())) {
			AppContext.showToast("请输入样品类型名称");
		} else {
			showWaitDialog("正在保存...");
			if (sampleType == null) {
				sampleType = new SampleType();
			}
			sampleType.setTypeName(etName.getText().toString());
			NetUtil.saveSampleType(sampleType, mHandler);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_type_edit;
	}

	@Override
	protected int getTitleId() {
		return R.string.sample_type_title;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_clear_name:
			etName.getText().clear();
			etName.requestFocus();
			break;
		case R.id.title_right_iv:
			saveSampleType();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is read and the views are bound first, because fullViews needs both sampleType
		// and etName.
		getIntentParams();
		initViews();
		fullViews();
	}

}
