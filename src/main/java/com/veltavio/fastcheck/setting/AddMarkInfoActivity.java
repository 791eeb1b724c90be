/*
 * Edits the market record for one detect kind. The "pop" title picks that kind, and the server's
 * current record is loaded into the fields when its kind matches, so saving updates that record
 * instead of creating a new one. On save, the typed fields and the login user's name are copied
 * into markInfo and posted. A positive result code becomes the record id, and the record goes back
 * to the caller as the "pop" result.
 */
package com.veltavio.fastcheck.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.MarkInfo;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.util.NetUtil;

/**
 * 新增/修改市场信息（"pop" 为标题：农贸市场或批发市场），保存后返回 pop（MarkInfo）
 */
public class AddMarkInfoActivity extends BaseActivity {

    private EditText mknameEt;
    private EditText mkloginidEt;
    private EditText mkpassEt;
    private MarkInfo markInfo;
    private int detectkind;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_mark_info;
    }

    @Override
    protected int getTitleId() {
        return R.string.add_mark_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("pop");
        // Any title that lacks "农贸市场" yields kind 2.
        detectkind = title.contains("农贸市场") ? 1 : 2;
        titleTv.setText(title);
        mknameEt = (EditText) findViewById(R.id.et_mkname);
        mkloginidEt = (EditText) findViewById(R.id.et_mkloginid);
        mkpassEt = (EditText) findViewById(R.id.et_mkpass);
        ImageView ivRight = (ImageView) findViewById(R.id.title_right_iv);
        ivRight.setImageResource(R.drawable.ic_done_white_36dp);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(this);
        // Started only after the fields are bound, because mGetHandler writes into them.
        NetUtil.getMarkInfo(mGetHandler);
    }

    /**
     * 已有同类市场信息时带出，保存即修改
     */
    private BaseAsyncHttpResponseHandler mGetHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            if (TextUtils.isEmpty(result)) {
                return;
            }
            MarkInfo info = JSONObject.parseObject(result, MarkInfo.class);
            // getDetectkind is an Integer, so null is checked before unboxing. On a mismatch
            // markInfo stays null and save builds a new record.
            if (info != null && info.getDetectkind() != null && info.getDetectkind() == detectkind) {
                markInfo = info;
                mknameEt.setText(info.getMkname());
                mkloginidEt.setText(info.getMkloginid());
                mkpassEt.setText(info.getMkpass());
            }
        }

        @Override
        public void onFailure(String result) {
            AppContext.showToast("网络异常");
        }
    };

    private BaseAsyncHttpResponseHandler mSaveHandler = new BaseAsyncHttpResponseHandler() {
        @Override
        public void onSuccess(String result) {
            hideWaitDialog();
            Result r = JSONObject.parseObject(result, Result.class);
            if (r != null && r.getCode() > 0) {
                // The returned code doubles as the record id, so the caller receives the id the
                // server assigned.
                markInfo.setId(r.getCode());
                Intent intent = new Intent();
                intent.putExtra("pop", markInfo);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                AppContext.showToast(r != null && !TextUtils.isEmpty(r.getResult()) ? r.getResult() : "保存失败");
            }
        }

        @Override
        public void onFailure(String result) {
            hideWaitDialog();
            AppContext.showToast("网络异常");
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.title_right_iv) {
            return;
        }
        // Only the market name is required; the login id and password may be saved empty.
        if (TextUtils.isEmpty(mknameEt.getText())) {
            AppContext.showToast("请输入市场名称");
            return;
        }
        // Reusing the loaded record keeps its id, which is what makes this save an update.
        if (markInfo == null) {
            markInfo = new MarkInfo();
        }
        markInfo.setMkname(mknameEt.getText().toString());
        markInfo.setMkloginid(mkloginidEt.getText().toString());
        markInfo.setMkpass(mkpassEt.getText().toString());
        markInfo.setDetectkind(detectkind);
        markInfo.setUsername(AppContext.getLoginUser().getUserName());
        showWaitDialog("正在保存...");
        NetUtil.saveMarkInfo(markInfo, mSaveHandler);
    }
}
