/*
 * Helpers for the database-backed screen tests. main builds the main screen after resetting the
 * database managers and unlocks its debug entries. enter and next turn the start requests an
 * activity made into built, shown activities, and page returns a SimpleBack screen's fragment.
 * idleUntil and idleUntilToast wait on the main looper and report the last toast when they time
 * out.
 */
package com.veltavio.fastcheck.technicalsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.database.DatabaseManagersTest;
import com.veltavio.host.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The stand-in server with a user logged in, the main screen on the first start, its pages opened as a user opens them. */
public final class DbTestSupport {

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private DbTestSupport() {
    }

    /**
     * The main screen of the logged-in user on the app's first start (initDb copies FsDetect.sqlite,
     * initConfig loads config.json), with the debug entries shown by ten taps on the title.
     */
    public static MainActivity main() throws Exception {
        // Resetting the managers first makes the build see a first start, so the database copy and
        // config load run again.
        DatabaseManagersTest.resetManagers();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ten title taps, each handled as a separate click, reveal the debug entries that enter
        // then clicks.
        for (int i = 0; i < 10; i++) {
            main.findViewById(R.id.title_tv).performClick();
        }
        return main;
    }

    /** The page that a tap on the main screen's entry opens. */
    public static ActivityController<SimpleBackActivity> enter(MainActivity main, int entry) {
        main.findViewById(entry).performClick();
        // Takes the main screen's next queued start request, which the entry click must have made;
        // the controller is returned already set up so callers can drive the lifecycle further.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SimpleBackActivity.class, intent).setup();
    }

    /**
     * Matches the latest toast's full text, so partial or earlier toasts do not count.
     */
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
        // Consumes the next start request of from; the request must be for type, or the build
        // fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static Fragment page(SimpleBackActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the condition holds (loaders, replies and worker posts arrive there). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Allows 60000 for the wait, longer than the receiving helpers, and names the last toast
        // in the failure message to show what the screen reported.
        if (!Screens.waitFor(condition, 60000)) {
            throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
