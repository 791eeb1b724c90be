/*
 * Drives the app through Robolectric against a local stub server. Each test starts a fresh
 * StubServer on a free port. toLogin walks the splash and server-setting screens to the login
 * screen, and login submits credentials and waits until the login screen finishes or shows a
 * toast. Screens.next hands back the next activity the app started, so the helpers must be called
 * in the order the app opens its screens. The tests check the main screen's name and role labels,
 * the saved login on restart, the server-setting round trip, a refused password and a refused role
 * entry.
 */
package com.veltavio.fastcheck;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.veltavio.fastcheck.util.SysConst;
import com.veltavio.host.Screens;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start: server setting, login (refused and accepted), the main screen and its role gating. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Fresh for each test: startServer creates it and stopServer stops it, so no stored data
     * carries from one test to the next.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        // Port 0 lets the server take any free port; toLogin reads the chosen port back with
        // getPort.
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** From the launcher through the server setting to the login screen. */
    private Activity toLogin() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash must open the server-setting screen first; its host and port fields are then
        // pointed at the stub server.
        Activity lan = Screens.next();
        ((EditText) lan.findViewById(R.id.et_host)).setText("127.0.0.1");
        ((EditText) lan.findViewById(R.id.et_port)).setText(String.valueOf(server.getPort()));
        lan.findViewById(R.id.btn_save).performClick();
        // Saving the setting opens the login screen, and that screen is what this returns.
        return Screens.next();
    }

    private Activity login(String user, String password) throws Exception {
        final Activity login = toLogin();
        ((EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Either outcome ends the wait, which is limited to 10000 ms: a success finishes the login
        // screen, and a refusal leaves it open with a toast.
        Screens.waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null, 10000);
        // This is null when the login was refused, because no further screen was started.
        return Screens.next();
    }

    @Test
    public void startsToMainScreenWithNickNameAndRole() throws Exception {
        Activity main = login("caiyang", "cy123");
        assertTrue(main instanceof MainActivity);
        assertEquals("采样员李", ((TextView) main.findViewById(R.id.userName)).getText().toString());
        assertEquals("采样员", ((TextView) main.findViewById(R.id.roleName)).getText().toString());
        // The device list loads after the main screen shows. Waiting for it and then clearing it
        // lets the restart below prove that it is loaded again, not left over.
        Screens.waitFor(() -> AppContext.getInstance().getDeiviceList() != null, 10000);
        AppContext.getInstance().setDeiviceList(null);
        // A restart goes straight to the main screen with the saved login; each instrument is listed once.
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = Screens.next();
        assertTrue(main instanceof MainActivity);
        Screens.waitFor(() -> AppContext.getInstance().getDeiviceList() != null, 10000);
        // A frequency of 1 checks that loading the devices a second time did not add the same
        // instrument name to SysConst.testMethod twice.
        assertEquals(1, Collections.frequency(SysConst.testMethod, "MZ3100胶体金读数仪"));
        // 关于 shows the version
        main.findViewById(R.id.about).performClick();
        assertEquals("食品安全快检 1.0", ((TextView) Screens.next().findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void theServerSettingLeftOrSavedFromLoginReturnsToTheOneLoginScreen() throws Exception {
        final Activity login = toLogin();
        login.findViewById(R.id.tv_server).performClick();
        Activity lan = Screens.next();
        lan.findViewById(R.id.title_back).performClick();
        // Backing out of the setting closes only that screen; the login screen it was opened from
        // stays open.
        assertTrue(lan.isFinishing());
        assertFalse(login.isFinishing());
        login.findViewById(R.id.tv_server).performClick();
        lan = Screens.next();
        lan.findViewById(R.id.btn_save).performClick();
        assertTrue(lan.isFinishing());
        // Saving from the login screen returns to that login screen instead of starting a second
        // one, so nothing new is started.
        assertNull(Screens.next());
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.et_user_name)).setText("caiyang");
        ((EditText) login.findViewById(R.id.et_password)).setText("cy123");
        login.findViewById(R.id.btn_login).performClick();
        Screens.waitFor(login::isFinishing, 10000);
        assertTrue(Screens.next() instanceof MainActivity);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        // login returns null because the refused login starts no screen.
        assertNull(login("caiyang", "wrong"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        // A refused login leaves no user name in the shared login user.
        assertNull(AppContext.getLoginUser().getUserName());
    }

    @Test
    public void entryTheRoleLacksIsRefused() throws Exception {
        Activity main = login("caiyang", "cy123");
        main.findViewById(R.id.jc).performClick();
        assertEquals("对不起，您没有检测权限。", ShadowToast.getTextOfLatestToast());
        // The refused entry starts no screen.
        assertNull(Screens.next());
    }
}
