package com.veltavio.fastcheck.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veltavio.fastcheck.EditTextActivity;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.setting.ChangePasswordActivity;
import com.veltavio.fastcheck.setting.OriginEditActivity;
import com.veltavio.fastcheck.setting.ReceiveSettingActivity;
import com.veltavio.fastcheck.setting.SampleEditActivity;
import com.veltavio.fastcheck.setting.SampleTypeEditActivity;

/**
 * 界面跳转
 */
public class UiUtil {

    /** EditTextActivity 的默认请求码，结果在 "value" 中 */
    public static final int REQUEST_EDIT_TEXT = 1006;

    /**
     * 打开一个 SimpleBackPage 页面；requestCode 不为 0 时等待结果
     */
    public static void showSimpleBack(Activity context, SimpleBackPage page, Bundle args, int requestCode) {
        Intent intent = new Intent(context, SimpleBackActivity.class);
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.name());
        if (args != null) {
            intent.putExtra(SimpleBackActivity.BUNDLE_KEY_ARGS, args);
        }
        if (requestCode != 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void showEditText(Activity context, String title, String value) {
        showEditText(context, title, value, REQUEST_EDIT_TEXT);
    }

    public static void showEditText(Activity context, String title, String value, int requestCode) {
        Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        context.startActivityForResult(intent, requestCode);
    }

    private static void start(Activity context, Intent intent, int requestCode) {
        if (requestCode != 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void showSampleTypeEdit(Activity context, SampleType sampleType, int requestCode) {
        start(context, new Intent(context, SampleTypeEditActivity.class).putExtra("sampleType", sampleType), requestCode);
    }

    public static void showSampleEdit(Activity context, Sample sample, int requestCode) {
        start(context, new Intent(context, SampleEditActivity.class).putExtra("sample", sample), requestCode);
    }

    public static void showOriginEdit(Activity context, SampleOrigin sampleOrigin, int requestCode) {
        start(context, new Intent(context, OriginEditActivity.class).putExtra("sampleOrigin", sampleOrigin), requestCode);
    }

    public static void showReceiveSetting(Activity context) {
        context.startActivity(new Intent(context, ReceiveSettingActivity.class));
    }

    public static void showChangePassword(Activity context) {
        context.startActivity(new Intent(context, ChangePasswordActivity.class));
    }

    public static void showLogin(Activity context) {
        context.startActivity(new Intent().setClassName(context, "com.veltavio.fastcheck.LoginActivity"));
    }

    public static void showLanInfoSetting(Activity context) {
        context.startActivity(new Intent().setClassName(context, "com.veltavio.fastcheck.setting.LanInfoSettingActivity"));
    }
}
