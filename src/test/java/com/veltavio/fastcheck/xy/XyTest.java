package com.veltavio.fastcheck.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.service.XyUploadService;
import com.veltavio.fastcheck.sy.SykcSupport;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Destroying samples on video: scan, record on the phone, save, upload; the manual entry; the list. */
@RunWith(RobolectricTestRunner.class)
public class XyTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(int handdestroyed) throws Exception {
        server = SykcSupport.startServer("admin");
        JSONObject user = server.store.find("users", "userName", "admin");
        user.put("Handdestroyed", handdestroyed);
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(user, User.class));
    }

    /** Records on the recording screen for the seconds given and stops; returns the screen after it. */
    private static Activity record(Activity xy, int seconds) {
        xy.findViewById(R.id.shoot_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        xy.findViewById(R.id.shoot_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Screens.next();
    }

    private static String badge(Activity page) {
        TextView num = (TextView) page.findViewById(R.id.tv_unupload_num);
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
    }

    /** Runs the upload service the list started, as the system would. */
    private static void runStartedService() {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(XyUploadService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(XyUploadService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void aPositiveSampleIsRecordedSavedAndUploaded() throws Exception {
        login(0);
        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        XhListFragment list = SykcSupport.fragment(page);
        assertEquals(0, SykcSupport.rows(list));

        SykcSupport.scan("SY20240003");
        SykcSupport.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Activity xy = Screens.next();
        assertTrue(xy instanceof XyActivity);
        Activity movie = record(xy, 12);
        assertTrue(movie instanceof MovieViewActivity);
        assertTrue(xy.isFinishing());

        movie.findViewById(R.id.save).performClick();
        assertTrue(movie.isFinishing());
        SykcSupport.rows(list);
        assertEquals("1", badge(page));
        assertEquals(1, SyncData.getDestroyLogs().size());

        page.findViewById(R.id.tv_upload).performClick();
        runStartedService();
        SykcSupport.waitFor(() -> SyncData.getDestroyLogs().isEmpty() && "".equals(badge(page)));
        assertEquals(1, SykcSupport.rows(list));
        WorkOrder wo = SykcSupport.item(list, 0);
        assertEquals("SY20240003", wo.getCode());
        DestroyLog video = wo.getDestroyLogs().get(0);
        assertTrue(video.getFile().startsWith("http://"));
        assertEquals("admin", video.getOperator());
    }

    @Test
    public void aNegativeSampleIsRefusedAndTooShortAVideoRejected() throws Exception {
        login(0);
        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        SykcSupport.rows((XhListFragment) SykcSupport.fragment(page));
        SykcSupport.scan("SY20240004");
        SykcSupport.waitFor(() -> "该检测结果不是阳性，不能销毁".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());

        SykcSupport.scan("SY20240003");
        SykcSupport.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        XyActivity xy = (XyActivity) Screens.next();
        xy.findViewById(R.id.shoot_button).performClick();
        File video = ((com.veltavio.fastcheck.ui.MovieRecorderView) xy.findViewById(R.id.movieRecorderView)).getmVecordFile();
        assertTrue(video.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        xy.findViewById(R.id.shoot_button).performClick();
        assertEquals("视频录制时间太短", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists());
        assertNull(Screens.next());
        assertFalse(xy.isFinishing());
    }
}
