/*
 * Shows whether receiving is turned on for the logged-in user. Each change of the radio buttons
 * writes 1 or 0 to receivedType and saves the login at once, with no confirm step.
 */
package com.veltavio.fastcheck.setting;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.bean.User;

/**
 * 收样设置：是否需要收样环节（用户的 receivedType，1 需要、0 不需要），决定首页是否显示收样
 */
public class ReceiveSettingActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_receive_setting;
    }

    @Override
    protected int getTitleId() {
        return R.string.receive_setting_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final User user = AppContext.getLoginUser();
        RadioGroup group = (RadioGroup) findViewById(R.id.rg_received);
        ((RadioButton) findViewById(user.getReceivedType() == 1 ? R.id.rbtn_received : R.id.rbtn_not_received))
                .setChecked(true);
        // The listener is attached after the initial check, so setting the current value does not
        // trigger a save.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                // Any checked id other than rbtn_received stores 0.
                user.setReceivedType(checkedId == R.id.rbtn_received ? 1 : 0);
                AppContext.instance().saveLoginInfo(user);
            }
        });
    }
}
