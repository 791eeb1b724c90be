/*
 * Sets the server host, port and path by hand, or fetches a unit list and lets the user pick one.
 * Both buttons first save the typed values. The save button then finishes. The list button fills
 * the ListView with unit names, and tapping a name saves that whole unit and finishes. done sends
 * the user to login when nobody is logged in and the screen was not opened from login.
 */
package com.veltavio.fastcheck.setting;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.db.UserUnit;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器设置：输入服务器地址和端口，或从服务器取单位列表选择一个单位
 */
public class LanInfoSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private EditText hostEt;
    private EditText portEt;
    private EditText pathEt;
    private ListView unitList;
    private List<UserUnit> units = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_lan_info;
    }

    @Override
    protected int getTitleId() {
        return R.string.lan_info_title;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are bound and filled only on the first resume. Later resumes return early so the
        // saved unit does not overwrite text the user is typing.
        if (hostEt != null) {
            return;
        }
        hostEt = (EditText) findViewById(R.id.et_host);
        portEt = (EditText) findViewById(R.id.et_port);
        pathEt = (EditText) findViewById(R.id.et_path);
        unitList = (ListView) findViewById(R.id.lv_units);
        unitList.setOnItemClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_units).setOnClickListener(this);
        UserUnit unit = AppContext.getInstance().getUserUnit();
        hostEt.setText(unit.getServerHost());
        portEt.setText(unit.getServerPort());
        pathEt.setText(unit.getServerPath());
    }

    /**
     * Builds a new UserUnit holding only the three trimmed server fields; every other field keeps
     * its default.
     */
    private UserUnit typedUnit() {
        UserUnit unit = new UserUnit();
        unit.setServerHost(hostEt.getText().toString().trim());
        unit.setServerPort(portEt.getText().toString().trim());
        unit.setServerPath(pathEt.getText().toString().trim());
        return unit;
    }

    @Override
    public void onClick(View v) {
        // Runs for both buttons. The host is required, but the port and path may be empty.
        UserUnit unit = typedUnit();
        if (TextUtils.isEmpty(unit.getServerHost())) {
            AppContext.showToastShort("请输入服务器地址");
            return;
        }
        // Saved even when only the list is requested, so the typed address stays in place if the
        // user leaves without picking a unit.
        AppContext.getInstance().saveUserUnit(unit);
        if (v.getId() == R.id.btn_save) {
            done();
            return;
        }
        showWaitDialog(R.string.loading);
        NetUtil.getUserUnitList(new BaseAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                hideWaitDialog();
                // Replaces the list, and the names are built in the same order, so a row position
                // in the ListView is also the index into units.
                units = JSON.parseArray(response, UserUnit.class);
                List<String> names = new ArrayList<>();
                for (UserUnit u : units) {
                    names.add(u.getUnitName());
                }
                unitList.setAdapter(new ArrayAdapter<>(LanInfoSettingActivity.this,
                        android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onFailure(String response) {
                hideWaitDialog();
                AppContext.showToast(R.string.tip_network_error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The picked unit replaces the typed values completely.
        AppContext.getInstance().saveUserUnit(units.get(position));
        done();
    }

    /** 已登录或从登录界面打开时回到原界面，否则去登录 */
    private void done() {
        // For example, if there is no user name and no fromLogin extra, the login screen opens and
        // this one closes; otherwise this screen just closes.
        if (TextUtils.isEmpty(AppContext.getLoginUser().getUserName()) && !getIntent().getBooleanExtra("fromLogin", false)) {
            UiUtil.showLogin(this);
        }
        finish();
    }
}
