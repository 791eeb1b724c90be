/*
 * Builds intents and starts the app's screens, passing arguments as named extras. Several methods
 * share one rule: a request code of 0 starts the screen without waiting for a result, and any
 * other value starts it for a result. Screens that return data do so under the extra keys named in
 * their doc comments.
 */
package com.veltavio.fastcheck.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.EditTextActivity;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.LoginActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.camera.CameraActivity;
import com.veltavio.fastcheck.camera.ImageDetailActivity;
import com.veltavio.fastcheck.cy.MapActivity;
import com.veltavio.fastcheck.cy.MarkBoothActivity;
import com.veltavio.fastcheck.cy.SelectTempletActivity;
import com.veltavio.fastcheck.db.Photo;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleOrigin;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.dx.DXListActivity;
import com.veltavio.fastcheck.jc.CheckDeviceListActivity;
import com.veltavio.fastcheck.jc.ClothBoards;
import com.veltavio.fastcheck.mcv.McvMainActivity;
import com.veltavio.fastcheck.setting.ChangePasswordActivity;
import com.veltavio.fastcheck.setting.LanInfoSettingActivity;
import com.veltavio.fastcheck.setting.OriginEditActivity;
import com.veltavio.fastcheck.setting.ReceiveSettingActivity;
import com.veltavio.fastcheck.setting.SampleEditActivity;
import com.veltavio.fastcheck.setting.SampleTypeEditActivity;
import com.veltavio.fastcheck.xy.DestoryInfoEditActivity;
import com.veltavio.fastcheck.xy.XyActivity;
import com.veltavio.fastcheck.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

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
        // The page is passed by its enum name, not by ordinal.
        Intent intent = new Intent(context, SimpleBackActivity.class);
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.name());
        if (args != null) {
            // When args is null, the args extra is left out entirely rather than sent empty.
            intent.putExtra(SimpleBackActivity.BUNDLE_KEY_ARGS, args);
        }
        if (requestCode != 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    public static void showEditText(Activity context, String title, String value) {
        // Without its own request code, a caller must tell results apart by REQUEST_EDIT_TEXT.
        showEditText(context, title, value, REQUEST_EDIT_TEXT);
    }

    public static void showEditText(Activity context, String title, String value, int requestCode) {
        Intent intent = new Intent(context, EditTextActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        context.startActivityForResult(intent, requestCode);
    }

    /** 扫码（CaptureActivity），结果以广播 com.surridge.fastcheck.qrcode 的 "text" 送回 */
    public static void showCapture(Activity context) {
        showCapture(context, false);
    }

    public static void showCapture(Activity context, boolean withPhoto) {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra("withPhoto", withPhoto);
        // The capture screen is started without a request code, so onActivityResult does not
        // receive its output.
        context.startActivity(intent);
    }

    /** 扫码并标出孔位（如 "A3"） */
    public static void showCaptureWithBatchNum(Activity context, String batchNum) {
        Intent intent = new Intent(context, CaptureActivity.class);
        intent.putExtra("batchNum", batchNum);
        context.startActivity(intent);
    }

    /** 拍照，结果 1004 "filePath" */
    public static void showCamera(Activity context) {
        context.startActivityForResult(new Intent(context, CameraActivity.class), 1004);
    }

    public static void showImageDetail(Context context, Photo photo) {
        Intent intent = new Intent(context, ImageDetailActivity.class);
        intent.putExtra("photo", photo);
        context.startActivity(intent);
    }

    /** 选择默认蓝牙检测仪 1（批量检测）、2（农药残留）、3（单项检测） */
    public static void showBluetoothCheckDeviceList(Activity context) {
        // The 1, 2 and 3 passed as "which" match the three default-device keys kept by
        // GotyeService.
        showCheckDeviceList(context, 1);
    }

    public static void showBluetoothCheckDeviceList2(Activity context) {
        showCheckDeviceList(context, 2);
    }

    public static void showBluetoothCheckDeviceList3(Activity context) {
        showCheckDeviceList(context, 3);
    }

    private static void showCheckDeviceList(Activity context, int which) {
        Intent intent = new Intent(context, CheckDeviceListActivity.class);
        intent.putExtra("which", which);
        context.startActivity(intent);
    }

    /** 96孔：选择要录入的工单（orders 已录入样品的孔，num 阳性孔数，isChecked 可选数），结果 "orders" */
    public static void showDXList(Activity context, List<ClothBoards> orders, int num, int isChecked, int requestCode) {
        Intent intent = new Intent(context, DXListActivity.class);
        // Copying into an ArrayList lets the list travel as a Serializable extra; every
        // ClothBoards element must also be serializable. The isChecked argument is stored under
        // the key "Checked".
        intent.putExtra("orders", new ArrayList<>(orders));
        intent.putExtra("num", num);
        intent.putExtra("Checked", isChecked);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Applies the shared zero-request-code rule for the editor screens below.
     */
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
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void showLanInfoSetting(Activity context) {
        // fromLogin is true only when the caller is the LoginActivity itself.
        context.startActivity(new Intent(context, LanInfoSettingActivity.class)
                .putExtra("fromLogin", context instanceof LoginActivity));
    }

    /** 采样地址，结果在 "address" 中 */
    public static void showMap(Activity context, int requestCode) {
        context.startActivityForResult(new Intent(context, MapActivity.class), requestCode);
    }

    /** 选择模板（bundle：title、type），结果在 "templet" 中 */
    public static void showSelectTemplet(Activity context, Bundle bundle, int requestCode) {
        // bundle must be non-null, because putExtras is passed it directly.
        context.startActivityForResult(new Intent(context, SelectTempletActivity.class).putExtras(bundle), requestCode);
    }

    public static void showMarkBoothEdit(Activity context, MarkBooth markBooth, int requestCode) {
        // The MarkBooth is sent under the key "sampleOrigin", the same key showOriginEdit uses, so
        // the receiving screen must read it from there.
        start(context, new Intent(context, MarkBoothActivity.class).putExtra("sampleOrigin", markBooth), requestCode);
    }

    /**
     * 销毁录像界面，按用户的录像方式（User.recording）：1 手机摄像头，0 监控（千里眼）；2 海康在本应用中没有录像界面
     */
    public static void showXy(Activity context, WorkOrder wo, int requestCode) {
        // A logged-in user must exist, or this call fails before any screen opens.
        int recording = AppContext.getLoginUser().getRecording();
        if (recording == 1) {
            start(context, new Intent(context, XyActivity.class).putExtra("workOrder", wo), requestCode);
        } else if (recording == 0) {
            start(context, new Intent(context, McvMainActivity.class).putExtra("workOrder", wo), requestCode);
        } else {
            // Any recording value other than 0 or 1 shows this toast and opens nothing.
            AppContext.showToast("当前录像方式不支持在本机录像");
        }
    }

    /** 手动录入销毁信息 */
    public static void showInputDestoryInfo(Activity context) {
        context.startActivity(new Intent(context, DestoryInfoEditActivity.class));
    }
}
