package com.hikvision.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;
import com.veltavio.hikplatform.HikPlatform;
import com.veltavio.hikplatform.SdkCall;

import java.util.List;

import org.junit.Test;

/**
 * Walks the video resource tree page by page: one control centre at the root, two regions under
 * it, and two cameras under the first region. It also checks that a parent given with the wrong
 * type fails and that live and playback permissions follow each camera's capability list.
 */
public class VmsResourceTest extends VmsTestBase {

    /**
     * Lists the children of node pId, whose type is passed as parentType, one page at a time, with
     * page numbers starting at 1.
     */
    private List<SubResourceNodeBean> sub(int page, int size, int parentType, String pId) throws Exception {
        SdkCall call = new SdkCall();
        sdk.getSubResourceList(page, size, SDKConstant.SysType.TYPE_VIDEO, parentType, pId, call);
        return call.await().get();
    }

    @Test
    public void walksTheTreeDownToTheCameras() throws Exception {
        login(HikPlatform.PASSWORD);
        SdkCall root = new SdkCall();
        sdk.getRootCtrlCenterInfo(1, SDKConstant.SysType.TYPE_VIDEO, 10, root);
        List<SubResourceNodeBean> centres = root.await().get();
        assertEquals(1, centres.size());

        // Each level is requested with the type and ID of the node above it.
        List<SubResourceNodeBean> regions = sub(1, 10, centres.get(0).getNodeType(), centres.get(0).getID());
        assertEquals(2, regions.size());
        List<SubResourceNodeBean> cameras = sub(1, 10, regions.get(0).getNodeType(), regions.get(0).getID());
        assertEquals(2, cameras.size());
        assertEquals(SDKConstant.NodeType.TYPE_CAMERA_OR_DOOR, cameras.get(0).getNodeType());

        // page 2 of one per page is the second camera
        List<SubResourceNodeBean> page2 = sub(2, 1, regions.get(0).getNodeType(), regions.get(0).getID());
        assertEquals(1, page2.size());
        assertEquals(cameras.get(1).getID(), page2.get(0).getID());
    }

    @Test
    public void aParentOfAnotherTypeFails() throws Exception {
        login(HikPlatform.PASSWORD);
        SdkCall call = new SdkCall();
        // Parent type 2 with ID "1" fails, while type 2 with ID "2" lists cameras in the
        // permission test below.
        sdk.getSubResourceList(1, 10, SDKConstant.SysType.TYPE_VIDEO, 2, "1", call);
        assertTrue(call.await().done);
        assertFalse(call.ok);
    }

    @Test
    public void permissionsComeFromTheCapabilityList() throws Exception {
        login(HikPlatform.PASSWORD);
        List<SubResourceNodeBean> cameras = sub(1, 10, 2, "2");
        SubResourceNodeBean all = cameras.get(0);   // 0,1,2
        SubResourceNodeBean live = cameras.get(1);  // 0,1
        assertTrue(sdk.checkLivePermission(all));
        assertTrue(sdk.checkPlayBackPermission(all));
        assertTrue(sdk.checkLivePermission(live));
        assertFalse(sdk.checkPlayBackPermission(live));
        // A null node is refused rather than throwing.
        assertFalse(sdk.checkLivePermission(null));
    }
}
