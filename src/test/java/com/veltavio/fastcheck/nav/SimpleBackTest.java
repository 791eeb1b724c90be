/*
 * Exercises SimpleBackActivity, the host that UiUtil.showSimpleBack starts for a SimpleBackPage.
 * open() starts a page from a bare activity and rebuilds the host from the recorded intent. It
 * then checks that the container holds the page's fragment class and that the title bar shows the
 * page's title. The SAMPLE page receives a SampleType in its arguments, and its add button passes
 * that type's code on to the sample it starts.
 */
package com.veltavio.fastcheck.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackActivity;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.db.SampleType;
import com.veltavio.fastcheck.sy.SykcSupport;
import com.veltavio.fastcheck.util.UiUtil;
import com.veltavio.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The SimpleBack host: the page's fragment and title, its add button, and results awaited by request code. */
@RunWith(RobolectricTestRunner.class)
public class SimpleBackTest {

    private StubServer server;
    private Activity from;

    @Before
    public void setUp() throws Exception {
        server = SykcSupport.startServer("admin");
        // A plain Activity serves only as the launcher whose started intents are read back.
        from = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SimpleBackActivity open(SimpleBackPage page, Bundle args) throws Exception {
        // With request code 0, the started intent is read through getNextStartedActivity.
        UiUtil.showSimpleBack(from, page, args, 0);
        SimpleBackActivity host = NavTestSupport.<SimpleBackActivity>next(from).get();
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(page.getClz(), shown.getClass());
        assertEquals(host.getString(page.getTitle()), ((TextView) host.findViewById(R.id.title_tv)).getText().toString());
        return host;
    }

    @Test
    public void eachPageOpensItsFragmentAndOnlyPagesWithAnAddButtonShowIt() throws Exception {
        // GUOBIAO hides the add icon (GONE), while ORIGIN_LIST shows it.
        assertEquals(View.GONE, open(SimpleBackPage.GUOBIAO, null).findViewById(R.id.title_right_iv).getVisibility());
        assertEquals(View.VISIBLE, open(SimpleBackPage.ORIGIN_LIST, null).findViewById(R.id.title_right_iv).getVisibility());
        open(SimpleBackPage.SAMPLE_TYPE, null);
        Bundle args = new Bundle();
        SampleType type = new SampleType();
        type.setCode("1");
        args.putSerializable("sampleType", type);
        SimpleBackActivity samples = open(SimpleBackPage.SAMPLE, args);
        samples.findViewById(R.id.title_right_iv).performClick();
        // The sample started by the add button carries the page's type code, 1, as its type.
        assertEquals("1", ((com.veltavio.fastcheck.db.Sample) shadowOf(samples).getNextStartedActivity()
                .getSerializableExtra("sample")).getType());
    }

    @Test
    public void aRequestCodeAwaitsThePagesResult() {
        UiUtil.showSimpleBack(from, SimpleBackPage.GET_TYPE, null, 1001);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The code given to showSimpleBack comes back as the request code, and the started
        // component is SimpleBackActivity.
        assertEquals(1001, started.requestCode);
        assertTrue(started.intent.getComponent().getClassName().endsWith("SimpleBackActivity"));
    }
}
