/*
 * Exercises the settings screen end to end against a StubServer. Each test starts logged in as
 * admin on the main screen and opens settings through its button. Sub-screens are then walked by
 * rebuilding each started intent with NavTestSupport.next. Assertions compare up to three places:
 * the list adapter on screen, the rows in server.store, and the local copies read through
 * SyncData. Replies that arrive later are awaited with waitFor instead of being asserted at once.
 */
package com.veltavio.fastcheck.nav;

import static com.veltavio.fastcheck.sy.SykcSupport.waitFor;
import static com.veltavio.fastcheck.nav.NavTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.EditTextActivity;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.TempletEditActivity;
import com.veltavio.fastcheck.base.BaseAsyncHttpResponseHandler;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.db.Templet;
import com.veltavio.fastcheck.setting.SettingActivity;
import com.veltavio.fastcheck.util.GotyeService;
import com.veltavio.fastcheck.util.NetUtil;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.host.Screens;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The settings jobs, from the settings screen as the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StubServer server;
    private SettingActivity settings;
    /**
     * Kept so logout can be checked to close the main screen as well as settings.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Port 0 lets the system pick a free port; toLogin reads it back through getPort().
        server.start(0);
        // admin123 is the starting password, and the password-change test types it as the old one.
        main = NavTestSupport.login(NavTestSupport.toLogin(server), "admin", "admin123");
        // The main screen's settings button starts SettingActivity, taken here from
        // Screens.next().
        main.findViewById(R.id.setting).performClick();
        settings = (SettingActivity) Screens.next();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every list screen here uses the id listview, so one lookup serves the type, sample and
     * origin lists.
     */
    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listview);
    }

    /** Presses the title bar's add button, types the name and saves; the editor closes. */
    private static void add(Activity listScreen, String name) throws Exception {
        // The title bar's right icon starts the editor, and next() builds it from the intent the
        // list screen just started.
        listScreen.findViewById(R.id.title_right_iv).performClick();
        final Activity edit = next(listScreen).get();
        ((EditText) edit.findViewById(R.id.et_name)).setText(name);
        edit.findViewById(R.id.title_right_iv).performClick();
        // Returns only after the editor finishes, so callers can refresh the list afterwards.
        waitFor(edit::isFinishing);
    }

    @Test
    public void sampleTypesAndASampleAreAddedAndListedAgain() throws Exception {
        settings.findViewById(R.id.sampleType).performClick();
        ActivityController<SimpleBackActivity> types = next(settings);
        final ListView typeList = list(types.get());
        // Three sample types exist at start, so a count of 3 is awaited before anything is added.
        waitFor(() -> typeList.getAdapter().getCount() == 3);

        add(types.get(), "茶叶");
        add(types.get(), "粮食");
        // Pausing and resuming makes the list reload; the test awaits 5 rows only after this step.
        types.pause().resume();
        waitFor(() -> typeList.getAdapter().getCount() == 5);
        // Index 3 is the first added type: the three starting rows hold 0 to 2 and the new rows
        // follow in the order they were added.
        SampleType tea = (SampleType) typeList.getAdapter().getItem(3);
        assertEquals("茶叶", tea.getTypeName());
        // SyncData's local copy must also count 5, so each add reached local storage as well as
        // the list.
        assertEquals(5, SyncData.getSampleTypes().size());

        // Clicking the new type opens its own sample list, which is empty until the one sample
        // below is added.
        shadowOf(typeList).performItemClick(3);
        ActivityController<SimpleBackActivity> samples = next(types.get());
        add(samples.get(), "龙井");
        samples.pause().resume();
        final ListView sampleList = list(samples.get());
        waitFor(() -> sampleList.getAdapter().getCount() == 1);
        assertEquals("龙井", ((Sample) sampleList.getAdapter().getItem(0)).getSampleName());
        // The local samples are filtered by the type object read from the adapter.
        List<Sample> local = SyncData.getSamples(tea);
        assertEquals(1, local.size());
        assertEquals("龙井", local.get(0).getSampleName());
    }

    @Test
    public void aLongPressDeletesASampleType() throws Exception {
        settings.findViewById(R.id.sampleType).performClick();
        final ListView typeList = list(next(settings).get());
        waitFor(() -> typeList.getAdapter().getCount() == 3);
        // The listener is called directly for the third row, with position and id both 2; the 水产品
        // row must then be gone from the server.
        typeList.getOnItemLongClickListener().onItemLongClick(typeList, typeList.getChildAt(2), 2, 2);
        waitFor(() -> typeList.getAdapter().getCount() == 2);
        assertNull(server.store.find("sampleTypes", "typeName", "水产品"));
    }

    @Test
    public void deletingTheLastSampleOfATypeEmptiesItsListAndLocalCopy() throws Exception {
        settings.findViewById(R.id.sampleType).performClick();
        ActivityController<SimpleBackActivity> types = next(settings);
        final ListView typeList = list(types.get());
        waitFor(() -> typeList.getAdapter().getCount() == 3);
        // Row 1 is the type whose single sample is 猪肉; its object is kept so the local copy can be
        // queried after the delete.
        SampleType meat = (SampleType) typeList.getAdapter().getItem(1);
        shadowOf(typeList).performItemClick(1);
        final ListView sampleList = list(next(types.get()).get());
        waitFor(() -> sampleList.getAdapter().getCount() == 1);
        assertEquals(1, SyncData.getSamples(meat).size());

        // Long-pressing the only row deletes it; the list, the server table and SyncData must then
        // all be empty.
        sampleList.getOnItemLongClickListener().onItemLongClick(sampleList, sampleList.getChildAt(0), 0, 0);
        waitFor(() -> sampleList.getAdapter().getCount() == 0);
        assertNull(server.store.find("samples", "sampleName", "猪肉"));
        assertEquals(0, SyncData.getSamples(meat).size());
    }

    @Test
    public void anOriginIsAddedOnceAndTheSameNameIsRefused() throws Exception {
        settings.findViewById(R.id.sampleOrigin).performClick();
        ActivityController<SimpleBackActivity> origins = next(settings);
        final ListView originList = list(origins.get());
        // Two origins exist at start, and one add is made before the duplicate attempt.
        waitFor(() -> originList.getAdapter().getCount() == 2);
        add(origins.get(), "城南菜场");

        origins.get().findViewById(R.id.title_right_iv).performClick();
        final Activity again = next(origins.get()).get();
        ((EditText) again.findViewById(R.id.et_name)).setText("城南菜场");
        again.findViewById(R.id.title_right_iv).performClick();
        // The refusal appears only as a toast with this exact text; the editor stays open and the
        // server keeps a single row of that name.
        waitFor(() -> "样品来源已存在!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        assertEquals(1, server.store.findAll("origins", "originName", "城南菜场").size());
    }

    @Test
    public void thePasswordIsChangedAndTheNewOneLogsIn() throws Exception {
        settings.findViewById(R.id.changePassword).performClick();
        final Activity change = next(settings).get();
        ((EditText) change.findViewById(R.id.et_old_password)).setText("admin123");
        ((EditText) change.findViewById(R.id.et_new_password)).setText("new456");
        ((EditText) change.findViewById(R.id.et_confirm_password)).setText("new456");
        change.findViewById(R.id.btn_change_password).performClick();
        // The change screen finishing marks success, and the stored password is then read straight
        // from the users table.
        waitFor(change::isFinishing);

        assertEquals("new456", server.store.find("users", "userName", "admin").getString("password"));

        // R.id.layout logs out; the next screen must be LoginActivity, and the new password has to
        // work there.
        settings.findViewById(R.id.layout).performClick();
        Activity login = Screens.next();
        assertEquals("com.veltavio.fastcheck.LoginActivity", login.getClass().getName());
        assertEquals("com.veltavio.fastcheck.MainActivity", NavTestSupport.login(login, "admin", "new456").getClass().getName());
    }

    @Test
    public void landscapeAndRememberingTheSamplingFormAreKept() {
        ((RadioButton) settings.findViewById(R.id.rbtn_landscape)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.rbtn_rember)).setChecked(true);
        // isLandscape gives 1 for landscape. Both choices are stored on setChecked alone, with no
        // save step.
        assertEquals(1, GotyeService.isLandscape(settings));
        assertTrue(GotyeService.getLocalBooleanData(settings, SettingActivity.CY_REMBER));
        // A freshly built SettingActivity must read both choices back and also request landscape
        // orientation.
        SettingActivity reopened = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((RadioButton) reopened.findViewById(R.id.rbtn_landscape)).isChecked());
        assertTrue(((RadioButton) reopened.findViewById(R.id.rbtn_rember)).isChecked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reopened.getRequestedOrientation());
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        settings.findViewById(R.id.layout).performClick();
        // Logout finishes settings at once and clears the user name in AppContext's login info.
        assertTrue(settings.isFinishing());
        assertNull(AppContext.instance().getLoginInfo().getUserName());
        // Running pending main-looper work lets the main screen finish too.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        assertEquals("com.veltavio.fastcheck.LoginActivity",
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Logout starts exactly one activity: after LoginActivity is taken, none is left.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void theReceiveSettingDecidesWhetherReceivingIsShown() throws Exception {
        settings.findViewById(R.id.receiveSetting).performClick();
        Activity receive = next(settings).get();
        ((RadioButton) receive.findViewById(R.id.rbtn_not_received)).setChecked(true);
        // Choosing not-received stores 0 as the received type in the login info.
        assertEquals(0, AppContext.instance().getLoginInfo().getReceivedType());
    }

    @Test
    public void theTextEditorReturnsWhatWasTyped() {
        // The title and value extras go in; the editor shows both and must return the edited text
        // under the same key value.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class)
                .putExtra("title", "备注").putExtra("value", "旧");
        EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
        assertEquals("备注", ((TextView) edit.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("旧", ((EditText) edit.findViewById(R.id.mEditText)).getText().toString());
        ((EditText) edit.findViewById(R.id.mEditText)).setText("新备注");
        // rightTv confirms and sets RESULT_OK with the edited text.
        edit.findViewById(R.id.rightTv).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("新备注", shadowOf(edit).getResultIntent().getStringExtra("value"));
    }

    @Test
    public void anEditedTempletReplacesTheStoredOne() {
        Templet templet = new Templet();
        templet.setParentId(1);
        templet.setType(1);
        templet.setContent("样品新鲜");
        // The templet is stored first so the editor replaces an existing row instead of adding
        // one.
        SyncData.saveOrUpdateTemple(templet);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TempletEditActivity.class).putExtra("templet", templet);
        TempletEditActivity edit = Robolectric.buildActivity(TempletEditActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.et_name)).setText("样品包装完好");
        edit.findViewById(R.id.title_right_iv).performClick();
        assertTrue(edit.isFinishing());
        final List<String> stored = new java.util.ArrayList<>();
        // onSuccess runs before getTemples returns, as the assertion right after relies on. A
        // single result holding only the new content shows the old text was replaced rather than
        // kept beside it.
        SyncData.getTemples(1, 1, "", new BaseAsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String str) {
                for (Templet t : com.alibaba.fastjson.JSON.parseArray(str, Templet.class)) {
                    stored.add(t.getContent());
                }
            }
        });
        assertEquals(java.util.Arrays.asList("样品包装完好"), stored);
    }

    @Test
    public void loginFillsTheLocalDictionariesAndANewerServerListIsFetchedAgain() throws Exception {
        // Login alone fills the local dictionaries; these are the counts from the server's
        // starting data.
        waitFor(() -> SyncData.getSampleTypes().size() == 3 && SyncData.getSamples().size() == 9
                && SyncData.getSampleOrigins().size() == 2 && SyncData.getSampleSampleThree().size() == 6);
        // A fourth type is put straight into the server table, without going through the app.
        server.store.table("sampleTypes").add(new com.alibaba.fastjson.JSONObject().fluentPut("id", 4).fluentPut("typeName", "茶叶"));
        SyncData.syncDic();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Even after syncDic, a drained looper and a 300 ms pause, the local count stays 3 when
        // only the table was changed.
        assertEquals(3, SyncData.getSampleTypes().size());

        settings.findViewById(R.id.sampleType).performClick();
        // Adding through the app does change what syncDic fetches: 3 starting types plus 茶叶 and 粮食
        // gives 5.
        add(next(settings).get(), "粮食");
        SyncData.syncDic();
        waitFor(() -> SyncData.getSampleTypes().size() == 5);
    }
}
