/*
 * Shared helpers for the receiving, warehouse and destroying tests, run under Robolectric.
 * startServer must come first: it starts the stub server and saves its address and a user from its
 * store into AppContext, and the screens then talk to that server. The other helpers start screens
 * the app asked for, read list state through the fragments' private fields, and answer dialogs,
 * spinners, the text editor and the scanner broadcast as a user would.
 */
package com.veltavio.fastcheck.sy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ListPopupWindow;

import com.alibaba.fastjson.JSON;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.EditTextActivity;
import com.veltavio.fastcheck.MainActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.base.BaseRecycleViewFragment;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.db.UserUnit;
import com.veltavio.host.Screens;
import com.veltavio.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Receiving, warehouse and destroying tests: the stand-in server, a logged-in user, and what a user presses. */
public final class SykcSupport {

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private SykcSupport() {
    }

    public static StubServer startServer(String userName) throws Exception {
        StubServer server = new StubServer();
        int port = server.start(0);
        UserUnit unit = new UserUnit();
        unit.setId(1);
        unit.setUnitName("test");
        unit.setServerHost("127.0.0.1");
        unit.setServerPort(String.valueOf(port));
        unit.setServerPath("");
        AppContext.instance().saveUserUnit(unit);
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(server.store.find("users", "userName", userName), User.class));
        return server;
    }

    /** A page of the app, opened as the app opens it (UiUtil.showSimpleBack). */
    public static SimpleBackActivity page(SimpleBackPage page, Bundle args) {
        // The page travels as its enum name plus an optional args bundle, the same extras
        // SimpleBackActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleBackActivity.class)
                .putExtra(SimpleBackActivity.BUNDLE_KEY_PAGE, page.name())
                .putExtra(SimpleBackActivity.BUNDLE_KEY_ARGS, args);
        return Robolectric.buildActivity(SimpleBackActivity.class, intent).setup().get();
    }

    /** The page a main-screen entry opens, from the app's main screen as a user reaches it. */
    public static SimpleBackActivity fromMain(int entry) {
        // Clicking the entry only queues a start request; next turns it into a running activity.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(entry).performClick();
        return next(SimpleBackActivity.class);
    }

    /** Starts, as the system would, the screen of that class the app asks for (waiting for it; others are passed over). */
    public static <T extends Activity> T next(final Class<T> cls) {
        try {
            // The peek leaves the queue intact, so the wait can watch for a matching request
            // without consuming it. Failures of the wait, including a timeout exception, come out
            // as IllegalStateException.
            Screens.waitFor(() -> {
                Intent last = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return last != null && last.getComponent() != null && cls.getName().equals(last.getComponent().getClassName());
            }, 10000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Intent intent;
        // Requests for other classes are consumed and dropped along the way; null comes back only
        // if no queued request matches.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
        }
        return null;
    }

    /** The latest start of that service the app asked for (others are passed over). */
    public static Intent startedService(Class<?> cls) {
        // Drains the started-service queue, dropping non-matching starts; null when none matches.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The page (fragment) a SimpleBack screen shows. */
    @SuppressWarnings("unchecked")
    public static <T> T fragment(Activity host) {
        // Unchecked cast: the caller's expected type must match the fragment actually in the
        // container, or a ClassCastException surfaces at the caller.
        return (T) ((SimpleBackActivity) host).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Times out after the 10000 passed to Screens.waitFor and fails the test with an
     * AssertionError.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        if (!Screens.waitFor(condition, 10000)) {
            throw new AssertionError("timed out waiting");
        }
    }

    /** Waits until a list page has its reply (its rows are those of the reply). */
    public static int rows(final BaseRecycleViewFragment list) throws Exception {
        // Reads the private mState and mAdapter fields by name, so renaming either breaks this
        // helper. It returns the adapter's data size once mState is 0.
        waitFor(() -> ReflectionHelpers.<Integer>getField(list, "mState") == 0);
        return ReflectionHelpers.<com.veltavio.fastcheck.base.RecycleBaseAdapter>getField(list, "mAdapter").getDataSize();
    }

    /** A row of a list page. */
    @SuppressWarnings("unchecked")
    public static <T> T item(BaseRecycleViewFragment list, int position) {
        // Same reflective adapter access as rows, but without waiting; call rows first so the data
        // is loaded.
        return (T) ReflectionHelpers.<com.veltavio.fastcheck.base.RecycleBaseAdapter>getField(list, "mAdapter").getItem(position);
    }

    /** Picks an item of the dialog on screen (CommonDialog). */
    public static void pickDialogItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_list);
        // The row view is built through the adapter and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Picks an item of a list's spinner as a user does. */
    public static void pickSpinner(BaseRecycleViewFragment list, int position) {
        // The click opens the spinner's popup; its private popup field is then read by reflection
        // to click the item.
        list.spinner.performClick();
        ListPopupWindow popup = ReflectionHelpers.getField(list.spinner, "popup");
        popup.performItemClick(position);
    }

    /** Answers the text editor the screen opened for a result (EditTextActivity) with the value. */
    public static void answerEditText(Activity screen, String value) {
        // Consumes the screen's next for-result start, which must be the text editor, or
        // asked.intent will not be for EditTextActivity.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, asked.intent).setup().get();
        ((EditText) edit.findViewById(R.id.mEditText)).setText(value);
        edit.findViewById(R.id.rightTv).performClick();
        // Hands the editor's result code and intent back to the screen as the platform would on
        // return.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    /** The scanner's result, as the scanner sends it. */
    public static void scan(String text) {
        // Idling after the broadcast lets the registered receiver handle the scan before the
        // caller continues.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.surridge.fastcheck.qrcode").putExtra("text", text));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view with that id; the id must exist on the screen or findViewById returns null.
     */
    public static void click(Activity screen, int id) {
        View v = screen.findViewById(id);
        v.performClick();
    }
}
