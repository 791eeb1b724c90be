/*
 * Edits the name of one sample origin and saves it on the server, then locally. onCreate reads an
 * optional SampleOrigin from the "sampleOrigin" extra, binds the views and pre-fills the name.
 * Tapping the title's right icon sends the entered name through NetUtil. On a positive result
 * code, mHandler stores that code on the same object, saves it through SyncData and closes the
 * activity.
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
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SimpleTextWatcher;
import com.veltavio.fastcheck.util.SyncData;

public class OriginEditActivity extends BaseActivity {
	
	/**
	 * Holds the record being edited. It is null when no extra was passed; saveSample then creates
	 * a new one, so the handler always has an object to update.
	 */
	private SampleOrigin sampleOrigin;

	private EditText etName;
	private ImageView ivRight;
	private View mIvClearName;
	
	/**
	 * Both callbacks hide the wait dialog that saveSample opened, so a request started there ends
	 * with the dialog dismissed.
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
				// A positive code means the origin was saved. The code is written back to the
				// record before the local save, so the local copy carries the server's value. Any
				// other code shows a toast and keeps the screen open for another name.
				if (reusltBean.getCode() > 0) {
					sampleOrigin.setCode(reusltBean.getCode());
					SyncData.saveSampleOrigin(sampleOrigin);
					finish();
				} else {
					AppContext.showToastShort("样品来源已存在!");
				}
			} catch (Exception e) {
			}
		}
		
	};
	
	private void fullViews() {
		if (sampleOrigin != null) {
			etName.setText(sampleOrigin.getOriginName());
		}
	}
	
	private void getIntentParams() {
		sampleOrigin = (SampleOrigin) getIntent().getSerializableExtra("sampleOrigin");		
	}

	private void initViews() {
		etName = (EditText) findViewById(R.id.et_name);
		mIvClearName = findViewById(R.id.iv_clear_name);
		
		// The watcher is attached before fullViews sets the text, so a pre-filled name also makes
		// the clear icon visible.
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
		// Only a zero-length name is rejected; a name made only of spaces passes this check.
		if (TextUtils.isEmpty(etName.getText())) {
			AppContext.showToast("请输入样品来源名称");
		} else {
			showWaitDialog("正在保存...");
			if (sampleOrigin == null) {
				sampleOrigin = new SampleOrigin();
			}
			sampleOrigin.setOriginName(etName.getText().toString());
			NetUtil.saveSampleOrigin(sampleOrigin, mHandler);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_origin;
	}

	@Override
	protected int getTitleId() {
		return R.string.sample_origin_title;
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
		// Order matters: the extra must be read and etName found before fullViews reads the one
		// and writes the other.
		getIntentParams();
		initViews();
		fullViews();
	}

}
