package com.hikvision.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hikvision.sdk.consts.SDKConstant;
import com.hikvision.sdk.data.TempData;
import com.hikvision.sdk.net.bean.LoginData;
import com.veltavio.hikplatform.HikPlatform;
import com.veltavio.hikplatform.SdkCall;

import org.junit.Test;

/**
 * Covers the session kept in SDKConstant.SESSION_ID. A refused login leaves it empty, a good one
 * fills it and records the address, and logout clears it. A request made with an ended session is
 * turned down by the platform.
 */
public class VmsLoginTest extends VmsTestBase {

    @Test
    public void wrongPasswordIsRefusedThenLoginAndLogout() throws Exception {
        assertFalse(login("wrong").ok);
        assertEquals("", SDKConstant.SESSION_ID);

        SdkCall ok = login(HikPlatform.PASSWORD);
        assertTrue(ok.ok);
        LoginData data = ok.get();
        assertEquals(data.getSessionID(), SDKConstant.SESSION_ID);
        assertEquals(addr, TempData.getIns().getLoginAddr());
        assertEquals(addr, "http://" + data.getMAGServer().getMAGAddr() + ":" + data.getMAGServer().getMAGHttpSerPort());

        SdkCall out = new SdkCall();
        sdk.Logout(out);
        assertTrue(out.await().ok);
        assertEquals("", SDKConstant.SESSION_ID);

        // without a session nothing is asked and the caller hears of it at once
        SdkCall again = new SdkCall();
        sdk.Logout(again);
        assertTrue(again.done);
        assertFalse(again.ok);
    }

    @Test
    public void unreachablePlatformFailsTheLogin() throws Exception {
        // start() is called again before the test ends, so stopPlatform in VmsTestBase meets the
        // same state as after the other tests.
        platform.stop();
        assertFalse(login(HikPlatform.PASSWORD).ok);
        platform.start();
    }

    @Test
    public void endedSessionIsRefusedByThePlatform() throws Exception {
        login(HikPlatform.PASSWORD);
        String session = SDKConstant.SESSION_ID;
        SdkCall logout = new SdkCall();
        sdk.Logout(logout);
        assertTrue(logout.await().ok);
        // Logout cleared both statics. Putting the old session and address back makes the next
        // request carry the ended session.
        SDKConstant.SESSION_ID = session;
        SDKConstant.LOGIN_ADDRESS = addr;
        SdkCall root = new SdkCall();
        sdk.getRootCtrlCenterInfo(1, SDKConstant.SysType.TYPE_VIDEO, 10, root);
        assertFalse(root.await().ok);
    }
}
