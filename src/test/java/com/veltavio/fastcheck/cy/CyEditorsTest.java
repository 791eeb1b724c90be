/*
 * Covers the small editors reached from sampling, each against a stub server started for the
 * account caiyang: adding a booth from the booth list, saving a specific sample under a parent id,
 * adding a market account from the market-type screen, and confirming an address on the map
 * screen. Each test builds the editor from the intent its caller would start and saves with the
 * title bar's right button. It then waits for the editor to finish and checks the server's stored
 * record, plus the local copy or the caller's refreshed view where there is one.
 */
package com.veltavio.fastcheck.cy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.bean.MarkBooth;
import com.veltavio.fastcheck.db.Sample;
import com.veltavio.fastcheck.db.SampleThree;
import com.veltavio.fastcheck.setting.AddMarkInfoActivity;
import com.veltavio.fastcheck.setting.UserTypeActivity;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.SyncData;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The small editors of sampling: a booth, a specific sample, the market account, the address. */
@RunWith(RobolectricTestRunner.class)
public class CyEditorsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // SykcSupport.startServer returns a running server that is already set up for the named
        // account; tearDown stops it.
        server = SykcSupport.startServer("caiyang");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aNewBoothIsAddedFromTheBoothListInTheUsersMarket() throws Exception {
        org.robolectric.android.controller.ActivityController<MarkBoothListActivity> list =
                Robolectric.buildActivity(MarkBoothListActivity.class).setup();
        final android.widget.ListView booths = (android.widget.ListView) list.get().findViewById(R.id.listview);
        // Once loaded, the list holds three booths, so a count of 3 marks the end of the first
        // load.
        SykcSupport.waitFor(() -> booths.getAdapter().getCount() == 3);
        list.get().findViewById(R.id.title_right_iv).performClick();
        // Robolectric does not start the next activity by itself, so the add button's intent is
        // replayed into a new MarkBoothActivity.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        final MarkBoothActivity a = Robolectric.buildActivity(MarkBoothActivity.class, intent).setup().get();
        a.findViewById(R.id.title_right_iv).performClick();
        // Saving with no booth number is refused with a toast.
        assertEquals("请输入摊位编号", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_name)).setText("9");
        a.findViewById(R.id.title_right_iv).performClick();
        SykcSupport.waitFor(a::isFinishing);
        JSONObject booth = server.store.find("markBooths", "boothnumber", "9");
        // The stored name is derived from the number: entering 9 stores 9号摊位. markid 1 places the
        // booth in the user's market.
        assertEquals("9号摊位", booth.getString("boothName"));
        assertEquals(1, booth.getIntValue("markid"));
        // Pausing and resuming the list makes it load again, and the count going from 3 to 4 shows
        // the new booth.
        list.pause().resume();
        SykcSupport.waitFor(() -> booths.getAdapter().getCount() == 4);
    }

    @Test
    public void aNewSpecificSampleIsSavedOnTheServerAndLocally() throws Exception {
        SampleThree three = new SampleThree();
        // The parent id travels inside the SampleThree extra, and the saved server record must
        // keep it as UpperLevelsId.
        three.setUpperLevelsId("101");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SampleThreeEditActivity.class);
        intent.putExtra("sampleThree", three);
        final SampleThreeEditActivity a = Robolectric.buildActivity(SampleThreeEditActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_name)).setText("奶白菜");
        a.findViewById(R.id.title_right_iv).performClick();
        SykcSupport.waitFor(a::isFinishing);

        JSONObject saved = server.store.find("sampleThrees", "SimpleName", "奶白菜");
        assertEquals("101", saved.getString("UpperLevelsId"));
        // A Sample with id 101 is the key that SyncData uses to read the local specific samples
        // under that parent.
        Sample sample = new Sample();
        sample.setId("101");
        SampleThree local = SyncData.getSampleSampleThree(sample).get(0);
        assertEquals("奶白菜", local.getSimpleName());
        // The local copy's code must equal the id that the server assigned, which links the two
        // records.
        assertEquals(saved.getIntValue("id"), local.getCode());
    }

    @Test
    public void theMarketAccountIsAddedFromTheMarketScreen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserTypeActivity.class);
        // The pop extra names the market type, and the add screen must receive the same value.
        intent.putExtra("pop", "批发市场");
        UserTypeActivity type = Robolectric.buildActivity(UserTypeActivity.class, intent).setup().get();
        type.findViewById(R.id.title_right_iv).performClick();
        // The add screen is started for a result, and receiveResult below hands that result back
        // to the type screen.
        Intent add = shadowOf(type).getNextStartedActivityForResult().intent;
        assertEquals("批发市场", add.getStringExtra("pop"));

        final AddMarkInfoActivity a = Robolectric.buildActivity(AddMarkInfoActivity.class, add).setup().get();
        ((EditText) a.findViewById(R.id.et_mkname)).setText("城西批发市场");
        ((EditText) a.findViewById(R.id.et_mkloginid)).setText("cxpf");
        a.findViewById(R.id.title_right_iv).performClick();
        SykcSupport.waitFor(a::isFinishing);
        // The new market account is stored against the logged-in user with detectkind 2.
        assertEquals(2, server.store.find("markInfos", "username", "caiyang").getIntValue("detectkind"));

        shadowOf(type).receiveResult(add, Activity.RESULT_OK, shadowOf(a).getResultIntent());
        // Handing back the add screen's result puts the new market's name in countTv.
        assertEquals("城西批发市场", ((TextView) type.findViewById(R.id.countTv)).getText().toString());
    }

    @Test
    public void theAddressIsLocatedThenConfirmed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The location permission and a last-known GPS fix let the map screen get a position at
        // once, without a real provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.27);
        fix.setLongitude(120.15);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        final MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
        final TextView coords = (TextView) a.findViewById(R.id.map_coords);
        SykcSupport.waitFor(() -> coords.getText().length() > 0);
        // Coordinates show longitude first: longitude 120.15 and latitude 30.27 read as "120.15,
        // 30.27".
        assertEquals("120.15, 30.27", coords.getText().toString());
        a.findViewById(R.id.title_right_iv).performClick();
        // Confirming with an empty address is refused with a toast.
        assertEquals("请输入采样地址", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.map_address)).setText("城东路1号");
        a.findViewById(R.id.title_right_iv).performClick();
        // The typed address comes back as the address extra of the result, and the screen
        // finishes.
        assertEquals("城东路1号", shadowOf(a).getResultIntent().getStringExtra("address"));
        assertTrue(a.isFinishing());
    }
}
