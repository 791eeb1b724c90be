package com.veltavio.fastcheck.mcv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.db.UserUnit;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.mcvplatform.McvPlatform;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * The app's web API and the video platform stand-ins on loopback, the app pointed at both (the
 * platform through the settings mcv.address/mcv.port) with the sampler caiyang logged in, whose
 * market account carries the platform account cdnm-ict.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class McvTestBase {

    protected StubServer server;
    protected McvPlatform platform;
    protected ActivityController<McvMainActivity> main;

    @Before
    public void startStandIns() throws Exception {
        server = new StubServer();
        int port = server.start(0);
        UserUnit unit = new UserUnit();
        unit.setId(1);
        unit.setUnitName("test");
        unit.setServerHost("127.0.0.1");
        unit.setServerPort(String.valueOf(port));
        unit.setServerPath("");
        AppContext.instance().saveUserUnit(unit);
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(server.store.find("users", "userName", "caiyang"), User.class));
        platform = McvPlatform.start(29988);
        AppContext.instance().setProperty("mcv.address", "127.0.0.1");
        AppContext.instance().setProperty("mcv.port", "29988");
    }

    @After
    public void stopStandIns() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        platform.stop();
        server.stop();
        org.robolectric.shadows.ShadowAudioRecord.clearSource();
    }

    /** McvMainActivity as UiUtil.showXy opens it for a work order's CCTV recording. */
    protected McvMainActivity openMain() {
        WorkOrder wo = new WorkOrder();
        Intent i = new Intent(AppContext.instance(), McvMainActivity.class).putExtra("workOrder", wo);
        main = Robolectric.buildActivity(McvMainActivity.class, i).setup();
        return main.get();
    }

    protected McvMainActivity openMainLoggedIn() throws Exception {
        McvMainActivity a = openMain();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return McvMainActivity.mMC != null;
            }
        });
        return a;
    }

    /** Runs the main looper until the condition holds. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
