/*
 * Miscellaneous helpers: date formatting, dp to pixel conversion, unboxing byte arrays, hiding the
 * keyboard, tablet detection, creating directories on external storage, building an address string
 * from a location, and comparing doubles.
 */
package com.veltavio.fastcheck.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.amap.api.location.AMapLocation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具
 */
public class Utils {

    public static String convertDate2String(Date date) {
        // The format is built again on each call, so concurrent callers never share a
        // SimpleDateFormat instance.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
    }

    public static int dp2Px(Context context, int dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static byte[] toPrimitive(Byte[] array) {
        if (array == null) {
            return null;
        }
        byte[] result = new byte[array.length];
        for (int i = 0; i < array.length; i++) {
            // A null element throws NullPointerException when it is unboxed.
            result[i] = array[i];
        }
        return result;
    }

    public static void hideSoftKeyboard(EditText view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 屏幕尺寸为大屏及以上视为平板
     */
    public static boolean isPad(Context context) {
        // Both the large and xlarge size classes count as a tablet.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * 在外部存储根目录下创建目录（可多级），返回该目录
     */
    public static File createDirInSDCard(String dirPath) {
        File dir = new File(Environment.getExternalStorageDirectory(), dirPath);
        if (!dir.exists()) {
            // Missing parent directories are created as well. The File is returned whether or not
            // creation succeeded.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 定位结果的地址文字；定位失败时为失败原因
     */
    public static String getLocationStr(AMapLocation location) {
        if (location == null) {
            return "";
        }
        // A nonzero error code takes priority over any address fields and is reported with the
        // library's error text.
        if (location.getErrorCode() != 0) {
            return "定位失败：" + location.getErrorInfo();
        }
        if (!TextUtils.isEmpty(location.getAddress())) {
            return location.getAddress();
        }
        StringBuilder sb = new StringBuilder();
        // The parts are joined with no separator, and empty or null parts are skipped. With every
        // part empty the result is an empty string.
        for (String part : new String[]{location.getProvince(), location.getCity(), location.getDistrict(),
                location.getStreet(), location.getStreetNum()}) {
            if (!TextUtils.isEmpty(part)) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static int compare(double a, double b) {
        // Follows Double.compare, so NaN sorts above every other value and -0.0 sorts below 0.0.
        return Double.compare(a, b);
    }
}
