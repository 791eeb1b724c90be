/*
 * Maps a test item's curve type to the name of its test method, using the pairs defined in DT; any
 * other curve type gives an empty string.
 */
package com.veltavio.fastcheck.base;

import com.veltavio.fastcheck.config.DT;

/**
 * 常量
 */
public class Constants {

    /**
     * 检测项目曲线类型对应的检测方法名称
     */
    public static String getTestMethodName(int curveType) {
        switch (curveType) {
            case DT.METHOD_ZD:
                return DT.METHOD_ZD_ZH;
            case DT.METHOD_MYZL:
                return DT.METHOD_MYZL_ZH;
            case DT.METHOD_DD:
                return DT.METHOD_DD_ZH;
            default:
                return "";
        }
    }
}
