/*
 * Drives the app's own start-up path so navigation tests begin on a logged-in main screen. toLogin
 * runs the splash screen and fills the host screen with loopback and the server's port. login then
 * types the credentials into the screen toLogin returned, so the two must be called in that order.
 * next rebuilds whatever activity a screen last launched from its recorded intent.
 */
package com.veltavio.fastcheck.nav;

import static com.veltavio.fastcheck.sy.SykcSupport.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import android.widget.EditText;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SplashActivity;
import com.veltavio.host.Screens;
import com.veltavio.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The stand-in server on loopback with the app pointed at it and a user logged in; screens started as the app starts them. */
final class NavTestSupport {

    private NavTestSupport() {
    }

    /** From the launcher through the server setting to the login screen. */
    static Activity toLogin(StubServer server) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity lan = Screens.next();
        ((EditText) lan.findViewById(R.id.et_host)).setText("127.0.0.1");
        ((EditText) lan.findViewById(R.id.et_port)).setText(String.valueOf(server.getPort()));
        // Saving the address starts the login screen, which Screens.next() then hands back.
        lan.findViewById(R.id.btn_save).performClick();
        return Screens.next();
    }

    /** Logs in on the login screen and returns the screen then shown (the main screen). */
    static Activity login(final Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.et_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing marks a completed login; only then is the next screen taken.
        waitFor(login::isFinishing);
        return Screens.next();
    }

    /** Builds and shows the activity that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The class is loaded from the component name, so the cast to T is unchecked and a wrong T
        // fails only where the caller uses it.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

}
