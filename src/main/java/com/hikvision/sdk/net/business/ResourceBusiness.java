/*
 * Fetches the resource tree from the platform over HTTP and checks a camera's rights to view it.
 * getInstance hands out one shared instance. getRootCtrlCenterInfo loads the top control-center
 * nodes, and getSubResourceList loads the children of a given node, one page at a time. Both read
 * the login address and session ID held by the base class, send a GET request through
 * AsyncHttpExecute, parse the XML reply with SDKUtil.parseXML and report to the caller's
 * OnVMSNetSDKBusiness callback. The two permission checks read a node's comma-separated capability
 * codes.
 */
package com.hikvision.sdk.net.business;

import com.hikvision.sdk.net.asynchttp.AsyncHttpExecute;
import com.hikvision.sdk.net.asynchttp.NetCallBack;
import com.hikvision.sdk.net.bean.ControlUnitBody;
import com.hikvision.sdk.net.bean.SubResourceBody;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.hikvision.sdk.utils.CNetSDKLog;
import com.hikvision.sdk.utils.SDKUtil;

import org.apache.http.Header;

/**
 * Description: 资源解析，包括控制中心和区域资源
 */
public class ResourceBusiness extends BaseBusiness {

    /**
     * Volatile so that a thread seeing a non-null value in the unlocked check of getInstance also
     * sees the constructor's finished work.
     */
    private static volatile ResourceBusiness mIns;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private ResourceBusiness() {
        super();
    }

    public static ResourceBusiness getInstance() {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads that both saw null from each building one.
        if (mIns == null) {
            synchronized (ResourceBusiness.class) {
                if (mIns == null) {
                    mIns = new ResourceBusiness();
                }
            }
        }

        return mIns;
    }

    /**
     * 获取子资源信息
     *
     * @param curPage 当前页
     * @param numPerPage 每页显示数量
     * @param sysType 系统类型
     * @param parentNodeType 父节点类型
     * @param pId  父节点id
     */
    public void getSubResourceList(final int curPage, final int numPerPage, final int sysType,
                                   final int parentNodeType, final String pId, final OnVMSNetSDKBusiness mOnCallBack) {

        // mLoginAddress and mSessionId are inherited, so login must have filled them before this
        // call; otherwise the callback gets onFailure at once and no request is sent.
        if (invalidSessionID()) {
            CNetSDKLog.error("getSubResourceList()-->请求mLoginAddress或mSessionId为空");
            mOnCallBack.onFailure();
            return;
        }
        try {
            String url = String.format("%s/msp/mobile/getResourceFromRegion", mLoginAddress);
            // Every value is turned into text with +"", so a null pId is sent as the text "null".
            String param = String.format("parentNodeType=%s&sessionID=%s&curPage=%s&sysType=%s&pId=%s&numPerPage=%s",
                    (parentNodeType+""),mSessionId+"",curPage+"",sysType+"",pId+"",numPerPage+"");

            CNetSDKLog.info("getSubResourceList()-->url:" + url);
            AsyncHttpExecute.getIns().execute(url + "?" + param, new NetCallBack() {
                @Override
                public void onSuccess(int status, Header[] headers, String response) {
                    // The status tested next is the one inside the XML body, not the HTTP status
                    // passed in; a reply that fails to parse gives null and so ends in onFailure.
                    SubResourceBody resourceBody = SDKUtil.parseXML(response, SubResourceBody.class);
                    if (resourceBody != null && resourceBody.getParams() != null && resourceBody.getStatus() == 200) {
                        mOnCallBack.onSuccess(resourceBody.getParams());
                    } else {
                        CNetSDKLog.error("getSubResourceList()-->http返回为空或状态码非200");
                        mOnCallBack.onFailure();
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
                    // Handles transport errors reported by AsyncHttpExecute; the callback is told
                    // before the error is logged.
                    mOnCallBack.onFailure();
                    CNetSDKLog.error("getSubResourceList()-->网络连接失败:[status:" + status + " msg:" + response + "]");
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown while building or sending the request, such as one raised
            // inside execute, and turns them into onFailure.
            e.printStackTrace();
            CNetSDKLog.error("getSubResourceList()-->http请求异常:[" + e.getMessage() + "]");
            mOnCallBack.onFailure();
        }
    }

    /**
     * 获取控制中心根资源信息
     *
     * @param curPage 当前页
     * @param sysType 系统类型
     * @param numPerPage 每页显示数量
     */
    public void getRootCtrlCenterInfo(final int curPage, final int sysType,
                                      final int numPerPage, final OnVMSNetSDKBusiness mOnCallBack) {

        if (invalidSessionID()) {
            CNetSDKLog.error("getRootCtrlCenterInfo()-->请求mLoginAddress或mSessionId为空");
            mOnCallBack.onFailure();
            return;
        }

        try {
            String url = String.format("%s/msp/mobile/getRootNodeBySyscode", mLoginAddress);
            // Here %d formats the ints directly and the session ID is inserted as it is.
            String param = String.format("sessionID=%s&curPage=%d&sysType=%d&numPerPage=%d", mSessionId, curPage, sysType, numPerPage);
            CNetSDKLog.info("getRootCtrlCenterInfo()-->url:" + url);
            AsyncHttpExecute.getIns().execute(url + "?" + param, new NetCallBack() {
                @Override
                public void onSuccess(int status, Header[] headers, String response) {
                    ControlUnitBody resourceBody = SDKUtil.parseXML(response, ControlUnitBody.class);
                    // Uses the same acceptance rule as for sub-resources: a parsed body, status
                    // 200 inside the XML and non-null params.
                    if (resourceBody != null && 200 == resourceBody.getStatus() && resourceBody.getParams() != null) {
                        mOnCallBack.onSuccess(resourceBody.getParams());
                    } else {
                        CNetSDKLog.error("getRootCtrlCenterInfo()-->http返回为空或状态码非200");
                        mOnCallBack.onFailure();
                    }
                }

                @Override
                public void onFailure(int status, Header[] headers, String response, Throwable throwable) {
                    mOnCallBack.onFailure();
                    CNetSDKLog.error("getRootCtrlCenterInfo()-->网络连接失败:[status:" + status + " msg:" + response + "]");
                }
            });
        } catch (Exception e) {
            CNetSDKLog.error("getRootCtrlCenterInfo()-->http请求异常:[" + e.getMessage() + "]");
            mOnCallBack.onFailure();
        }
    }

    /**
     * 判断摄像机是否有预览权限
     *
     * @param camera 摄像机
     * @return 有预览权限返回true，否则false
     */
    public boolean isHasLivePermission(SubResourceNodeBean camera) {
        // Returns false for a null camera or an empty capability string.
        boolean isHas = false;
        if (null == camera) {
            return isHas;
        }

        if (SDKUtil.isEmpty(camera.getUserCapability())) {
            return isHas;
        }
        String ability = camera.getUserCapability();

        //0,视频查询；1,视频预览；2,视频回放；
        if (ability.indexOf(",") != -1) {
            // When a comma is present, each token is compared whole, so "0,1,2" grants preview and
            // "0,2" does not; tokens are not trimmed, so " 1" would not match.
            String[] abilityArr = ability.split(",");
            if (abilityArr != null && abilityArr.length > 0) {
                int len = abilityArr.length;
                for (int i = 0; i < len; i++) {
                    if (abilityArr[i].equals("1")) {
                        isHas = true;
                        break;
                    }
                }
            }
        } else {
            // A single code with no comma must equal "1" exactly.
            if (ability.equals("1")) {
                isHas = true;
            }
        }

        return isHas;
    }

    /**
     * 判断摄像机是否有回放权限
     *
     * @param camera 摄像机
     * @return 有回放权限返回true，否则false
     */
    public boolean isHasPlayBackPermission(SubResourceNodeBean camera) {
        // Same logic as isHasLivePermission but looks for code "2"; for example "0,2" returns true
        // here. SDKUtil.hasAuthority with 2 gives the same answer.
        boolean isHas = false;
        if (null == camera) {
            return isHas;
        }

        if (SDKUtil.isEmpty(camera.getUserCapability())) {
            return isHas;
        }
        String ability = camera.getUserCapability();
        //0,视频查询；1,视频预览；2,视频回放；
        if (ability.indexOf(",") != -1) {
            String[] abilityArr = ability.split(",");
            if (abilityArr != null && abilityArr.length > 0) {
                int len = abilityArr.length;
                for (int i = 0; i < len; i++) {
                    if (abilityArr[i].equals("2")) {
                        isHas = true;
                        break;
                    }
                }
            }
        } else {
            if (ability.equals("2")) {
                isHas = true;
            }
        }

        return isHas;
    }

}
