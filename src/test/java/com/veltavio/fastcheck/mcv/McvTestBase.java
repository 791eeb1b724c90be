/*
 * Starts the stub web API and McvPlatform on port 29988 before each test, then sets the app's
 * mcv.address and mcv.port properties so the app reaches that platform. After each test it
 * destroys the main activity, if one was opened, and stops both services. Subclasses open the main
 * activity through openMain or openMainLoggedIn. Both record its controller in main so that
 * teardown finds it.
 */
package com.veltavio.fastcheck.mcv;

import static com.veltavio.fastcheck.sy.SykcSupport.waitFor;

import android.content.Intent;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.sy.SykcSupport;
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
        server = SykcSupport.startServer("caiyang");
        // This port must match the mcv.port value set two lines below.
        platform = McvPlatform.start(29988);
        AppContext.instance().setProperty("mcv.address", "127.0.0.1");
        AppContext.instance().setProperty("mcv.port", "29988");
    }

    @After
    public void stopStandIns() {
        // main stays null in tests that never open the main activity.
        if (main != null) {
            main.pause().stop().destroy();
        }
        platform.stop();
        server.stop();
        // Clears the ShadowAudioRecord source so that one test's audio source does not carry into
        // the next.
        org.robolectric.shadows.ShadowAudioRecord.clearSource();
    }

    /** McvMainActivity as UiUtil.showXy opens it for a work order's CCTV recording. */
    protected McvMainActivity openMain() {
        // An empty WorkOrder is enough to make McvMainActivity start.
        WorkOrder wo = new WorkOrder();
        Intent i = new Intent(AppContext.instance(), McvMainActivity.class).putExtra("workOrder", wo);
        main = Robolectric.buildActivity(McvMainActivity.class, i).setup();
        return main.get();
    }

    /**
     * Login is complete once the static McvMainActivity.mMC is set, so this waits for it rather
     * than for the screen.
     */
    protected McvMainActivity openMainLoggedIn() throws Exception {
        McvMainActivity a = openMain();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return McvMainActivity.mMC != null;
            }
        });
        return a;
    }
}
