/*
 * Checks that the old and new passwords are filled in and that the new one matches the
 * confirmation, then posts the change. On a positive result code, the new password is stored on
 * the login user and saved, so later saved logins use it. Any other reply shows the server's
 * message or a fallback text.
 */
package com.veltavio.fastcheck.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.Result;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.util.NetUtil;

/**
 * 修改密码：原密码、新密码、确认新密码，服务器确认后保存新密码
 */
public class ChangePasswordActivity extends BaseActivity {

    private EditText etOld;
    private EditText etNew;
    private EditText etConfirm;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_change_password;
    }

    @Override
    protected int getTitleId() {
        return R.string.change_password_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        etOld = (EditText) findViewById(R.id.et_old_password);
        etNew = (EditText) findViewById(R.id.et_new_password);
        etConfirm = (EditText) findViewById(R.id.et_confirm_password);
        findViewById(R.id.btn_change_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_change_password) {
            return;
        }
        // Final so the anonymous handler can write this exact value into the saved login.
        final String newPassword = etNew.getText().toString();
        if (TextUtils.isEmpty(etOld.getText()) || TextUtils.isEmpty(newPassword)) {
            AppContext.showToast("请输入原密码和新密码");
        } else if (!newPassword.equals(etConfirm.getText().toString())) {
            AppContext.showToast("两次输入的新密码不一致");
        } else {
            showWaitDialog("正在提交...");
            NetUtil.changePassword(etOld.getText().toString(), newPassword, new BaseAsyncHttpResponseHandler() {
                @Override
                public void onSuccess(String result) {
                    hideWaitDialog();
                    Result r = null;
                    // Parse errors are swallowed; a malformed reply leaves r null and is shown as
                    // a failure.
                    try {
                        r = JSONObject.parseObject(result, Result.class);
                    } catch (Exception e) {
                    }
                    if (r != null && r.getCode() > 0) {
                        User user = AppContext.getLoginUser();
                        user.setPassword(newPassword);
                        AppContext.instance().saveLoginInfo(user);
                        AppContext.showToast("密码修改成功");
                        finish();
                    } else {
                        AppContext.showToast(r != null && !TextUtils.isEmpty(r.getResult()) ? r.getResult() : "密码修改失败");
                    }
                }

                @Override
                public void onFailure(String result) {
                    hideWaitDialog();
                    AppContext.showToast("网络异常");
                }
            });
        }
    }
}
