/*
 * Reads the user name and password, sends them to the server through NetUtil.login and handles the
 * reply in its callback. A reply whose code is 1 is stored as the login info with the typed
 * password; the dictionary sync then starts and MainActivity replaces this screen. Any other reply
 * shows the server's message or a fallback.
 */
package com.veltavio.fastcheck;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.fastcheck.util.UiUtil;

/**
 * 登录：用户名和密码交服务器验证，成功后保存登录信息、同步字典并进入主界面
 */
public class LoginActivity extends BaseActivity {

    private EditText userNameEt;
    private EditText passwordEt;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected int getTitleId() {
        return R.string.login_title;
    }

    @Override
    protected boolean hasBackBtn() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are found and wired only on the first resume; later resumes skip this.
        if (userNameEt == null) {
            userNameEt = (EditText) findViewById(R.id.et_user_name);
            passwordEt = (EditText) findViewById(R.id.et_password);
            findViewById(R.id.btn_login).setOnClickListener(this);
            findViewById(R.id.tv_server).setOnClickListener(this);
            // Prefills the name saved from the last login.
            userNameEt.setText(AppContext.getInstance().getLoginInfo().getUserName());
        }
    }

    @Override
    public void onClick(View v) {
        // The server label opens server settings; any other click is handled as the login button.
        if (v.getId() == R.id.tv_server) {
            UiUtil.showLanInfoSetting(this);
            return;
        }
        // The name is trimmed, but the password is used exactly as typed.
        final String userName = userNameEt.getText().toString().trim();
        final String password = passwordEt.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            AppContext.showToastShort("请输入用户名和密码");
            return;
        }
        User user = new User();
        user.setUserName(userName);
        user.setPassword(password);
        // Both callbacks hide this dialog before doing anything else.
        showWaitDialog(R.string.loading);
        NetUtil.login(user, new BaseAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                hideWaitDialog();
                // An empty body counts as a failure.
                User result = TextUtils.isEmpty(response) ? null : JSON.parseObject(response, User.class);
                if (result == null || result.getCode() != 1) {
                    AppContext.showToast(result == null || TextUtils.isEmpty(result.getResult()) ? "登录失败" : result.getResult());
                    return;
                }
                // The typed password is put on the reply before saving, so the stored login info
                // carries it.
                result.setPassword(password);
                AppContext.instance().saveLoginInfo(result);
                SyncData.syncDic();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish removes the login screen from the back stack.
                finish();
            }

            @Override
            public void onFailure(String response) {
                hideWaitDialog();
                AppContext.showToast(R.string.tip_network_error);
            }
        });
    }
}
