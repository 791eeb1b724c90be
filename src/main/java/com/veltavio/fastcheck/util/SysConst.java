/*
 * Holds app-wide static lists and maps used as choice options, plus the shared image-loader
 * display settings. The lists are mutable and shared, so changes made anywhere are seen
 * everywhere.
 */
package com.veltavio.fastcheck.util;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局常量和由用户设备列表填充的选项
 */
public class SysConst {

    /** 农残检测仪器名称（由 MainActivity 按用户设备填充） */
    public static ArrayList<String> deviceTypeList = new ArrayList<String>();
    /** 分光光度计名称 */
    public static ArrayList<String> deviceTypeList2 = new ArrayList<String>();
    /** 农残仪器名称 → 通道数 */
    public static Map<String, Integer> ncyDeviceMap = new HashMap<String, Integer>();
    /** 检测（判读）方法 */
    public static ArrayList<String> testMethod = new ArrayList<String>(Arrays.asList("肉眼判读"));
    /** 检测结果：仪器结果 -1 → 0，-3 → 1，-2 → 2 */
    public static ArrayList<String> resultList = new ArrayList<String>(Arrays.asList("阴性", "阳性", "疑似阳性"));
    /**
     * The index order matters: 0 is yes and 1 is no.
     */
    public static ArrayList<String> yesOrNo = new ArrayList<String>(Arrays.asList("是", "否"));

    /**
     * Images are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes per pixel
     * instead of 4 for ARGB_8888.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * 蓝牙设备类型名称（ConnectBTDevice.deviceType: 1 蓝牙打印机, 2 ATP检测仪, as the device list's type dialog sets it）
     */
    public static String getDeviceTypeName(int deviceType) {
        // Any code other than 1 or 2 gives the unknown-device name.
        switch (deviceType) {
            case 1:
                return "蓝牙打印机";
            case 2:
                return "ATP检测仪";
            default:
                return "未知设备";
        }
    }
}
