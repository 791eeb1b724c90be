/*
 * Routes on startup: with no server host it opens the server settings, with no saved user name it
 * opens login, and otherwise it opens MainActivity.
 */
package com.veltavio.fastcheck;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.veltavio.fastcheck.util.UiUtil;

/**
 * 启动页：未设置服务器时打开服务器设置，未登录时打开登录，否则进入主界面
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        if (TextUtils.isEmpty(AppContext.getInstance().getUserUnit().getServerHost())) {
            UiUtil.showLanInfoSetting(this);
        } else if (TextUtils.isEmpty(AppContext.getLoginUser().getUserName())) {
            UiUtil.showLogin(this);
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Finishes in every branch, so the splash screen never stays in the back stack.
        finish();
    }
}
