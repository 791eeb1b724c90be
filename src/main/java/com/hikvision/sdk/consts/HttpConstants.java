package com.hikvision.sdk.consts;

/**
 * SDK HTTP常量类
 */
public class HttpConstants {

    /**
     * http协议请求头PATTERN
     */
    private static final String HTTP = "http://";

    /**
     * https协议请求头PATTERN
     */
    public static final String HTTPS = "https://";

    /**
     * http请求路径格式
     */
    public interface HttpPattern {

        /**
         * 登录请求路径
         */
        String LOGIN = "%s/msp/mobile/login";

        /**
         * 退出登陆请求路径
         */
        String LOGOUT = "%s/msp/mobile/logout";

        /**
         * 获取子系统根节点编号请求路径
         */
        String GET_ROOT_NODE_BY_SYSCODE = "%s/msp/mobile/getRootNodeBySyscode";

        /**
         * 获取子系统下级目录摄像机列表 请求路径
         */
        String GET_RESOURCE_FROM_REGION = "%s/msp/mobile/getResourceFromRegion";

        /**
         * 查询摄像机信息请求路径
         */
        String GET_CAMERA_INFO = "%s/msp/mobile/getCameraInfo";

        /**
         * 查询设备信息请求路径
         */
        String GET_DEVICE_INFO = "%s/msp/mobile/getDeviceInfo";

        /**
         * 获取鉴权token路径
         */
        String GET_AUTHORITY_TOKEN = "%s/msp/mobile/getAuthToken";

        /**
         * 实时流ptz控制路径
         */
        String PTZ_URL = "http://%s:%d/mag/ptz";

        /**
         * 实时流预置位ptz控制路径
         */
        String PTZ_NCG_URL = "http://%s:%d/mag/ncgPtz";


        /**
         * 分段获取视频列表路径
         */
        String QUERY_VRM_RECORDS = "http://%s:%d/mag/queryVrmRecording";

        /**
         * 分段获取CVR上视频列表路径
         */
        String QUERY_NCG_RECORDS = "http://%s:%d/mag/queryNcgRecording";

        /**
         * 鉴权后实时流直连设备ptz控制url格式
         */
        String MSP_PTZ_URL = "%s/msp/mobile/mag/ptz";

        /**
         * 鉴权后实时流直连设备预置位ptz控制url格式
         */
        String MSP_PTZ_NCG_URL = "%s/msp/mobile/mag/ncgPtz";

        /**
         * 鉴权后分段获取CVR上视频列表路径
         */
        String QUERY_NCG_RECORDS_NEW = "%s/msp/mobile/mag/queryNcgRecording";

        /**
         * 鉴权后分段获取VRM上视频列表路径
         */
        String QUERY_VRM_RECORDS_NEW = "%s/msp/mobile/mag/queryVrmRecording";
    }

    /**
     * http请求参数格式
     */
    public interface HttpParams {
        /**
         * 登录参数格式
         */
        String LOGIN_PARAMS = "username=%s&password=%s&mac=%s&loginAddr=%s";

        /**
         * 登出参数格式
         */
        String LOGOUT_PARAMS = "sessionID=%s";

        /**
         * 查询指定系统根节点参数格式
         */
        String GET_ROOT_NODE_BY_SYSCODE_PARAMS = "sessionID=%s&curPage=%d&sysType=%d&numPerPage=%d";

        /**
         * 资源树节点遍历参数格式
         */
        String GET_RESOURCE_FROM_REGION_PARAMS = "parentNodeType=%s&sessionID=%s&curPage=%s&sysType=%s&pId=%s&numPerPage=%s";

        /**
         * 查询摄像机参数格式
         */
        String GET_CAMERA_INFO_PARAMS = "sessionID=%s&cameraID=%s&sysCode=%s";

        /**
         * 查询设备信息参数格式
         */
        String GET_DEVICE_INFO_PARAMS = "sessionID=%s&deviceID=%s";
    }
}
