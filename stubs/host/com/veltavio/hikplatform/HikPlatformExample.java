// Host-only example (README): VMSNetSDK against the platform stand-in, or the platform at -Dhik.platform=http://host:port.
package com.veltavio.hikplatform;

import com.hikvision.sdk.VMSNetSDK;
import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.hikvision.sdk.net.bean.LoginData;
import com.hikvision.sdk.net.bean.RecordInfo;
import com.hikvision.sdk.net.bean.RecordSegment;
import com.hikvision.sdk.net.bean.SubResourceNodeBean;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HikPlatformExample {

    private final VMSNetSDK sdk = VMSNetSDK.getInstance();
    private CameraInfo firstCamera;

    @Test
    public void run() throws Exception {
        String addr = System.getProperty("hik.platform", "");
        HikPlatform platform = null;
        // Without a hik.platform property, the in-memory platform is started here and stopped in
        // the finally block. With the property set, the given address is used and nothing is
        // started or stopped.
        if (addr.isEmpty()) {
            platform = new HikPlatform();
            addr = platform.start();
        }
        try {
            VMSNetSDK.init(RuntimeEnvironment.getApplication());
            System.out.println("platform: " + addr);
            SdkCall bad = new SdkCall();
            sdk.Login(addr, HikPlatform.USER, "wrong-password", "00:00:00:00:00:00", bad);
            System.out.println("login with a wrong password: " + (bad.await().ok ? "accepted" : "refused"));

            SdkCall login = new SdkCall();
            sdk.Login(addr, HikPlatform.USER, HikPlatform.PASSWORD, "00:00:00:00:00:00", login);
            LoginData data = login.await().get();
            System.out.println("login: " + (login.ok ? "session " + data.getSessionID() + ", MAG "
                    + data.getMAGServer().getMAGAddr() + ":" + data.getMAGServer().getMAGHttpSerPort() : "failed"));
            if (!login.ok) {
                return;
            }

            System.out.println("resources:");
            SdkCall root = new SdkCall();
            sdk.getRootCtrlCenterInfo(1, SDKConstant.SysType.TYPE_VIDEO, 20, root);
            List<SubResourceNodeBean> roots = root.await().get();
            for (SubResourceNodeBean node : roots) {
                print(node, "  ");
            }

            Calendar begin = Calendar.getInstance();
            begin.set(Calendar.HOUR_OF_DAY, 0);
            begin.set(Calendar.MINUTE, 0);
            begin.set(Calendar.SECOND, 0);
            Calendar end = (Calendar) begin.clone();
            end.add(Calendar.DATE, 1);
            System.out.println("record segments of " + firstCamera.getName() + " (" + firstCamera.getSysCode() + "), today:");
            SdkCall query = new SdkCall();
            sdk.queryRecordSegment(firstCamera, begin, end, 1, firstCamera.getGuid(), query);
            RecordInfo records = query.await().get();
            if (records == null) {
                System.out.println("  query failed");
            } else {
                System.out.println("  play url: " + records.getSegmentListPlayUrl());
                for (RecordSegment s : records.getSegmentList()) {
                    System.out.println("  " + s.getBeginTime() + " .. " + s.getEndTime() + "  type " + s.getRecordType());
                }
            }
            SdkCall logout = new SdkCall();
            sdk.Logout(logout);
            System.out.println("logout: " + (logout.await().ok ? "ok" : "failed"));
        } finally {
            if (platform != null) {
                platform.stop();
            }
        }
    }

    private void print(SubResourceNodeBean node, String indent) throws Exception {
        System.out.println(indent + node.getName() + "  [id " + node.getID() + ", type " + node.getNodeType()
                + (node.getUserCapability() == null ? "" : ", capability " + node.getUserCapability()) + "]");
        if (node.getNodeType() == SDKConstant.NodeType.TYPE_CAMERA_OR_DOOR) {
            if (firstCamera == null) {
                SdkCall info = new SdkCall();
                sdk.getPlayBackCameraInfo(node.getID(), node.getSysCode(), info);
                firstCamera = info.await().get();
            }
            return;
        }
        SdkCall sub = new SdkCall();
        sdk.getSubResourceList(1, 20, SDKConstant.SysType.TYPE_VIDEO, node.getNodeType(), node.getID(), sub);
        List<SubResourceNodeBean> children = sub.await().get();
        if (children != null) {
            for (SubResourceNodeBean child : children) {
                print(child, indent + "  ");
            }
        }
    }
}
