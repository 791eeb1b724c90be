/*
 * Each test gets a fresh HikPlatform server on loopback and a VMSNetSDK whose static state is
 * cleared first. Session, login address and version live in SDKConstant statics that tests change.
 * The helpers log in with the fixed user or fetch a camera's playback info, both waiting on an
 * SdkCall.
 */
package com.hikvision.sdk;

import android.app.Application;

import com.hik.mcrsdk.MCRSDK;
import com.hik.mcrsdk.rtsp.RtspClient;
import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.data.TempData;
import com.hikvision.sdk.net.bean.CameraInfo;
import com.veltavio.hikplatform.HikPlatform;
import com.veltavio.hikplatform.SdkCall;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starts the platform stand-in on loopback and sets the SDK up as AppContext.onCreate does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class VmsTestBase {

    protected HikPlatform platform;
    protected String addr;
    protected final VMSNetSDK sdk = VMSNetSDK.getInstance();

    @Before
    public void startPlatform() throws Exception {
        SDKConstant.SESSION_ID = "";
        SDKConstant.LOGIN_ADDRESS = "";
        SDKConstant.VERSION = "2.6";
        TempData.getIns().setLoginData(null);
        MCRSDK.init();
        RtspClient.initLib();
        MCRSDK.setPrint(1, null);
        VMSNetSDK.init(RuntimeEnvironment.getApplication());
        platform = new HikPlatform();
        addr = platform.start();
    }

    @After
    public void stopPlatform() {
        // Stopping playback and live first ends any session a test left open; both simply return
        // false when nothing is playing.
        sdk.stopPlayBackOpt();
        sdk.stopLiveOpt();
        platform.stop();
    }

    protected SdkCall login(String password) throws Exception {
        SdkCall call = new SdkCall();
        sdk.Login(addr, HikPlatform.USER, password, "02:00:00:00:00:00", call);
        return call.await();
    }

    protected CameraInfo cameraInfo(String id) throws Exception {
        SdkCall call = new SdkCall();
        sdk.getPlayBackCameraInfo(id, "", call);
        call.await();
        // the device's account follows the camera info; let it arrive
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return call.get();
    }
}
