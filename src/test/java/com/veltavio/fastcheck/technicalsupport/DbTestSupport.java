package com.veltavio.fastcheck.technicalsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.config.Config;
import com.veltavio.fastcheck.config.FnConfig;
import com.veltavio.fastcheck.database.DatabaseManagersTest;
import com.veltavio.fastcheck.db.UserUnit;
import com.veltavio.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** What the app's first start leaves (the asset database and config), the stand-in server, pages opened as UiUtil opens them. */
public final class DbTestSupport {

    private DbTestSupport() {
    }

    /** FsDetect.sqlite copied and config.json loaded, as MainActivity.initDb/initConfig do. */
    public static void firstStart() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        DatabaseManagersTest.installDb(c);
        InputStream is = c.getAssets().open("config.json");
        JSONObject json = new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next());
        is.close();
        Config config = new FnConfig().getConfig(c);
        config.setInstallFirstTime(false);
        config.setWavelength(json.optString("wavelength"));
        new FnConfig().saveConfig(c, config);
    }

    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer();
        UserUnit unit = new UserUnit();
        unit.setId(1);
        unit.setUnitName("test");
        unit.setServerHost("127.0.0.1");
        unit.setServerPort(String.valueOf(server.start(0)));
        unit.setServerPath("");
        AppContext.instance().saveUserUnit(unit);
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(server.store.find("users", "userName", "admin"), User.class));
        return server;
    }

    public static SimpleBackActivity open(SimpleBackPage page, Bundle args) {
        return start(page).get();
    }

    public static ActivityController<SimpleBackActivity> start(SimpleBackPage page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleBackActivity.class);
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.name());
        return Robolectric.buildActivity(SimpleBackActivity.class, intent).setup();
    }

    public static void idleUntilToast(final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** The activity that from started last, built and shown. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Fragment page(SimpleBackActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the condition holds (loaders, replies and worker posts arrive there). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            Thread.sleep(20);
        }
    }
}
