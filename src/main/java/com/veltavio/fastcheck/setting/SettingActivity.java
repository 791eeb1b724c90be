/*
 * Builds the settings screen. Each menu row sends its click to onClick, which opens the matching
 * page or logs the user out. Two radio groups save the orientation and a remember flag as soon as
 * the selection changes. initViews binds every view field that the click and title handlers use,
 * and it first checks the buttons that match the stored values before it attaches the change
 * listeners. Ten taps on the title turn on debug mode and show the LAN info row.
 */
package com.veltavio.fastcheck.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseActivity;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.UiUtil;

public class SettingActivity extends BaseActivity {

    /**
     * Counts title taps toward the debug unlock. Nothing in this class resets it, so the unlock
     * stays reached for the rest of this activity instance.
     */
    private int counter;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        initViews();
    }

    @Override
    public void onTitleClick(View paramView) {
        super.onTitleClick(paramView);
        // counter starts at 0, so taps one through nine raise it to 9 and the tenth tap takes the
        // else branch. Every later tap repeats that branch, turning debug on and showing the LAN
        // info row again.
        if (counter < 9) {
            counter++;
        } else {
            AppContext.setDebug(true);
            setLanInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected int getTitleId() {
        return R.string.setting_title;
    }

    /**
     * Each row below registers this activity as its listener, and onClick dispatches on the view
     * id.
     */
    public void initViews() {
        findViewById(R.id.bluetoothSetting).setOnClickListener(this);
        findViewById(R.id.sampleType).setOnClickListener(this);
        findViewById(R.id.sampleOrigin).setOnClickListener(this);
        findViewById(R.id.receiveSetting).setOnClickListener(this);
        findViewById(R.id.changePassword).setOnClickListener(this);
        findViewById(R.id.layout).setOnClickListener(this);

        // Kept as a field because onTitleClick changes its visibility later.
        setLanInfo = (LinearLayout) findViewById(R.id.setLanInfo);
        setLanInfo.setOnClickListener(this);
        radioGroup = (RadioGroup) findViewById(R.id.rg_islandscape);
        landscape = (RadioButton) findViewById(R.id.rbtn_landscape);
        portrait = (RadioButton) findViewById(R.id.rbtn_portrait);
        radioGroupCy = (RadioGroup) findViewById(R.id.rg_cy_rember);
        cyNo = (RadioButton) findViewById(R.id.rbtn_not_rember);
        cyY = (RadioButton) findViewById(R.id.rbtn_rember);
        radioGroupXh = (RadioGroup) findViewById(R.id.rg_xh_rember);
        xhCamera = (RadioButton) findViewById(R.id.rbtn_closedcircuit_television);
        xhMobile = (RadioButton) findViewById(R.id.rbtn_mobile_camera);
        hkCamera = (RadioButton) findViewById(R.id.rbtn_closedcircuit_television_hk);
        // Read under CY_REMBER, the same key that the second radio group's listener writes.
        cyRember = GotyeService.getLocalBooleanData(this, CY_REMBER);

        // These initial checks run before the listeners below are attached, so restoring the saved
        // state does not write it back again.
        if (AppContext.isLandscape()) {
            landscape.setChecked(true);
        } else {
            portrait.setChecked(true);
        }

        if (cyRember) {
            cyY.setChecked(true);
        } else
            cyNo.setChecked(true);

        // A recording value of 0 checks the closed-circuit button, 2 checks the _hk closed-circuit
        // button and 1 checks the mobile camera. Any other value leaves that group with nothing
        // checked.
        int cameraFlag = AppContext.getLoginUser().getRecording();
        Log.i(getPackageName(), "----cameraFlag---->" + cameraFlag);
        if (cameraFlag == 0) {
            xhCamera.setChecked(true);
        }
        else if (cameraFlag == 2) {
            hkCamera.setChecked(true);
        } else if (cameraFlag == 1) {
            xhMobile.setChecked(true);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Landscape is passed to GotyeService as 1 and portrait as -1. AppContext is
                // updated in the same step, so the stored value and the in-memory value agree.
                switch (checkedId) {
                    case R.id.rbtn_landscape:
                        GotyeService.setLandscape(SettingActivity.this, 1);
                        AppContext.setIsLandscape(true);
                        break;
                    case R.id.rbtn_portrait:
                        GotyeService.setLandscape(SettingActivity.this, -1);
                        AppContext.setIsLandscape(false);
                        break;
                }
            }
        });

        radioGroupCy.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Writes the choice under CY_REMBER, which initViews reads to set the initial
                // check.
                switch (checkedId) {
                    case R.id.rbtn_rember:
                        GotyeService.setLocalBooleanData(SettingActivity.this, CY_REMBER, true);
                        break;
                    case R.id.rbtn_not_rember:
                        GotyeService.setLocalBooleanData(SettingActivity.this, CY_REMBER, false);
                        break;
                }
            }
        });
    }
    private RadioGroup radioGroup;
    private RadioButton landscape;
    private RadioButton portrait;
    private RadioGroup radioGroupCy;
    private RadioButton cyNo;
    private RadioButton cyY;
    public static final String CY_REMBER = "cy_rember";
    public static final String XH_CAMERA = "xh_camera";
    private boolean cyRember = false;
    private RadioGroup radioGroupXh;
    private RadioButton xhCamera;
    private RadioButton xhMobile;
    private RadioButton hkCamera;
    private LinearLayout setLanInfo;


    /**
     * Ids without a case here are ignored.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.bluetoothSetting:
                intent = new Intent(this, BluetoothDeviceListActivity.class);
                startActivity(intent);
                break;
            case R.id.sampleType:
                UiUtil.showSimpleBack(this, SimpleBackPage.SAMPLE_TYPE, null, 0);
                break;
            case R.id.sampleOrigin:
                UiUtil.showSimpleBack(this, SimpleBackPage.ORIGIN_LIST, null, 0);
                break;
            case R.id.receiveSetting:
                UiUtil.showReceiveSetting(this);
                break;
            case R.id.changePassword:
                UiUtil.showChangePassword(this);
                break;
            case R.id.setLanInfo:
                UiUtil.showLanInfoSetting(this);
                break;
            case R.id.layout:
                // Logout clears the login info first and then broadcasts the finish action to any
                // receiver registered for it. It then opens the login screen and finishes this
                // activity last.
                AppContext.instance().cleanLoginInfo();
                sendBroadcast(new Intent("com.surridge.fastcheck.finish"));
                UiUtil.showLogin(this);
                finish();
                break;
        }
    }
}
