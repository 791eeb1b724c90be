/*
 * Holds process-wide SDK state and the result codes defined for the live, playback and PTZ calls.
 * SESSION_ID, LOGIN_ADDRESS and VERSION are public, non-final statics, so every caller in the
 * process shares them and any of them can overwrite them. VMSNetSDK.queryRecordSegment turns
 * VERSION into a number with Double.valueOf before each record query, so VERSION must stay a
 * decimal string. The live and playback codes both count up from 1000 but are numbered apart. For
 * example, 1006 is CAPTURE_FAILED (1000 + 6) in LiveSDKConstant but SD_CARD_SIZE_NOT_ENOUGH in
 * PlayBackSDKConstant, so a code has to be matched against the group of the call that produced it.
 */
package com.hikvision.sdk.consts;

/**
 * 常量类
 *
 */
public class SDKConstant {
    /**
     * 平台版本号
     */
    public static final double PLATFORM_VERSION_2_6 = 2.6;

    /**
     * 登录时返回的sessionID
     */
    public static String SESSION_ID = "";

    /**
     *记录登录地址
     */
    public static String LOGIN_ADDRESS = "";

    /**
     * 系统版本,默认2.6
     */
    public static  String VERSION = "2.6";

    /**
     * 初始化平台版本信息
     */
    public static void initPlatformVersion(){
        // Puts VERSION back to the same text it starts with, which undoes any earlier
        // reassignment. Because the field is static, the reset reaches every later record query in
        // the process, not just the caller's. VMSNetSDK.queryRecordSegment parses the field with
        // Double.valueOf, so "2.6" arrives at PlayBackBusiness.queryRecordInfo as the double 2.6,
        // which equals PLATFORM_VERSION_2_6. If this value were changed to anything Double.valueOf
        // cannot read, the NumberFormatException would surface later, inside queryRecordSegment,
        // rather than here. Calling this method is optional for the default case, since the field
        // initializer already holds the same value.
        VERSION = "2.6";
    }

    /**
     * 禁止SDKConstant初始化
     */
    private SDKConstant(){}

    /**
     * 节点类型
     */
    public interface NodeType {

        /**
         * 摄像通道节点或门禁节点
         */
        int TYPE_CAMERA_OR_DOOR = 3;
    }

    /**
     * 子系统类型
     */
    public interface SysType {

        /**
         * 视频监控子系统
         */
        int TYPE_VIDEO = 1;
    }

    /**
     * 级联标识
     */
    public interface CascadeFlag {
        /**
         * 非级联资源
         */
        int NOT_CASCADE = 0;

        /**
         * 级联资源
         */
        int CASCADE = 1;
    }

    /**
     * 功能类型, 判断是否具有双向语音对讲需要使用到该字段
     */
    public interface Capability {

        /**
         * 双向语音对讲设备能力
         */
        int DEVICE_TALK = 0x01;
    }

    /**
     * 实况SDK常量类
     */
    public interface LiveSDKConstant {

        /**
         * 主码流
         */
        public static final int MAIN_HING_STREAM = 1;

         /**
         * 主码流名称
         */
        public final static String MAIN_STREAM_NAME = "MAIN";

        /**
         * 子码流
         */
        public static final int SUB_STREAM = 3;

        /**
         * 子标准码流
         */
        public final static int SUB_STANDARD_STREAM = 2;

        /**
         * 子码流名称
         */
        public final static String SUB_STREAM_NAME = "SUB";

        /**
         * 错误码基础值
         */
        public final static int BASE = 1000;

        /**
         * 卡不可用
         */
        public final static int SD_CARD_UN_USABLE = BASE + 4;

        /**
         * 卡空间不足
         */
        public final static int SD_CARD_SIZE_NOT_ENOUGH = BASE + 5;

        /**
         * 抓图失败
         */
        public final static int CAPTURE_FAILED = BASE + 6;

        /**
         * 抓图成功
         */
        public final static int CAPTURE_SUCCESS = BASE + 7;

        /**
         * 录像启动失败
         */
        public final static int RECORD_FAILED = BASE + 8;

        /**
         * 录像启动成功
         */
        public final static int RECORD_SUCCESS = BASE + 9;
    }

    /**
     * 回放SDK常量类
     */
    public interface PlayBackSDKConstant {

        /**
         * 抓图失败
         */
        public final static int CAPTURE_FAILED = 1008;

        /**
         * 抓图成功
         */
        public final static int CAPTURE_SUCCESS = 1009;

        /**
         * 错误码基础值
         */
        public final static int ERR_BASE = 1000;

        /**
         * msgeHandler消息更新回放录像列表
         */
        public final static int MSG_REMOTELIST_UI_UPDATE = 1007;

        /**
         * 卡不可用
         */
        public final static int SD_CARD_UN_USABLE = 1005;

        /**
         * 卡空间不足
         */
        public final static int SD_CARD_SIZE_NOT_ENOUGH = 1006;

        /**
         * 录制失败
         */
        public final static int RECORD_FAILED = 1010;

        /**
         * 录制成功
         */
        public final static int RECORD_SUCCESS = 1011;

        /**
         * 录像存储类型-设备录像
         */
        public final static int RECORD_TYPE_NVT = 1;

        /**
         * 录像存储类型-PC录像
         */
        public final static int RECORD_TYPE_PU = 2;

        /**
         * 录像存储类型-CVR录像
         */
        public final static int RECORD_TYPE_NVR = 3;

        /**
         * 录像存储类型-CVM录像
         */
        public final static int RECORD_TYPE_CVM = 4;

        /**
         * 录像存储类型-设备存储录像
         */
        public final static String RECORD_TYPE_NVT_STR = "设备存储";

        /**
         * 录像存储类型-PC存储录像
         */
        public final static String RECORD_TYPE_PU_STR = "PCNVR存储";

        /**
         * 录像存储类型-CVR存储录像
         */
        public final static String RECORD_TYPE_NVR_STR = "CVR存储";

        /**
         * 录像存储类型-CVM存储录像
         */
        public final static String RECORD_TYPE_CVM_STR = "CVM存储";
    }

    /**
     * 云台控制指令常量定义
     */
    public static interface PTZCommandConstant {

        /**
         * 开始控制
         */
        String ACTION_START = "START";

        /**
         * 停止控制
         */
        String ACTION_STOP = "STOP";

        /**
         * 放大操作
         */
        int CUSTOM_CMD_ZOOM_IN = 11;

        /**
         * 缩小操作
         */
        int CUSTOM_CMD_ZOOM_OUT = 12;

        /**
         * 焦点调近
         */
        int CUSTOM_CMD_FOCUS_NEAR = 13;

        /**
         * 焦点调远
         */
        int CUSTOM_CMD_FOCUS_FAR = 14;

        /**
         * 光圈增大
         */
        int CUSTOM_CMD_IRIS_UP = 15;

        /**
         * 光圈减小
         */
        int CUSTOM_CMD_IRIS_DOWN = 16;

        /**
         * 设置预置点
         */
        int CUSTOM_CMD_SET_PRESET = 8;

        /**
         * 删除预置点
         */
        int CUSTOM_CMD_CLE_PRESET = 9;

        /**
         * 向下
         */
        int CUSTOM_CMD_DOWN = 22;

        /**
         * 向上
         */
        int CUSTOM_CMD_UP = 21;

        /**
         * 向左
         */
        int CUSTOM_CMD_LEFT = 23;

        /**
         * 向右
         */
        int CUSTOM_CMD_RIGHT = 24;

        /**
         * 自动
         */
        int CUSTOM_CMD_AUTO = 29;

        /**
         * 快速定位
         */
        int CUSTOM_CMD_GOTO_PRESET = 39;
    }

}
