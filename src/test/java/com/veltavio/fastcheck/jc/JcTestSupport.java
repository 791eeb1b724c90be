/*
 * Static helpers shared by the jc tests. They start pages in SimpleBackActivity the way the app
 * builds its intent, start any activity a recorded intent names, and find the page fragment. They
 * also wait on the main looper, send scan broadcasts and gather view texts. The wait helpers throw
 * an AssertionError on timeout, so a test fails at the step that stalled.
 */
package com.veltavio.fastcheck.jc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.host.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The stand-in server with a tester logged in, the testing pages opened as the app opens them, and waiting. */
final class JcTestSupport {

    /**
     * Not instantiable; all members are static.
     */
    private JcTestSupport() {
    }

    /** The page in SimpleBackActivity, as UiUtil.showSimpleBack starts it. */
    static ActivityController<SimpleBackActivity> open(SimpleBackPage page, Bundle args) {
        // The page goes in by enum name and the args bundle as given, null included; setup() takes
        // the activity through create, start and resume.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleBackActivity.class);
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.name());
        intent.putExtra(SimpleBackActivity.BUNDLE_KEY_ARGS, args);
        return Robolectric.buildActivity(SimpleBackActivity.class, intent).setup();
    }

    /** The activity an intent names, started. */
    static Activity start(Intent intent) {
        // The class is loaded from the component's name, so the intent must name an explicit
        // component; otherwise getComponent returns null and this throws.
        return Robolectric.buildActivity(classOf(intent.getComponent().getClassName()), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The page fragment is the one placed in the container view.
     */
    static Fragment page(SimpleBackActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Runs the main looper until the condition holds (replies, broadcasts and worker posts arrive there). */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // On timeout, the latest toast text is added to the message to show where the flow
        // stopped.
        if (!Screens.waitFor(condition, 30000)) {
            throw new AssertionError("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void idleUntilToast(final String text) throws Exception {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The code travels in the text extra of a broadcast with this action, for whatever receiver
     * the open page registers.
     */
    static void scan(String code) {
        Intent intent = new Intent("com.surridge.fastcheck.qrcode");
        intent.putExtra("text", code);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** The texts of the TextViews with that id under the view, in order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View v, int id, List<String> out) {
        // The view itself is checked before its children, so texts come out in depth-first
        // pre-order, the order the rows appear in the tree.
        if (v.getId() == id && v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
