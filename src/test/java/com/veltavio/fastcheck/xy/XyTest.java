/*
 * Robolectric tests of the sample-destruction flow. Scanning a positive sample opens the recording
 * screen, and a finished recording moves to the movie screen, where it is saved locally or
 * uploaded. The list page shows local unsent records first, with a badge counting them. login must
 * run first in every test. It starts the stub server, writes the Handdestroyed and recording flags
 * onto the stored admin user and saves that user as the login; these flags decide whether manual
 * entry is offered and where recording happens. An upload started from the list is carried out by
 * running the started XyUploadService by hand. Tests then poll with SykcSupport.waitFor until the
 * local logs and the badge are gone.
 */
package com.veltavio.fastcheck.xy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.bean.TestLog;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.SimpleBackPage;
import com.veltavio.fastcheck.db.DestroyLog;
import com.veltavio.fastcheck.db.WorkOrder;
import com.veltavio.fastcheck.mcv.McvMainActivity;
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
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** Destroying samples on video: scan, record on the phone, save, upload; the manual entry; the list. */
@RunWith(RobolectricTestRunner.class)
public class XyTest {

    /**
     * Set only by login, so tearDown's stop needs every test to have logged in.
     */
    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private void login(int handdestroyed) throws Exception {
        // Recording mode 1 is the one that records on this phone, as the tests that use it show.
        login(handdestroyed, 1);
    }

    private void login(int handdestroyed, int recording) throws Exception {
        server = SykcSupport.startServer("admin");
        JSONObject user = server.store.find("users", "userName", "admin");
        // The flags are written onto the server's user record, and that same JSON becomes the
        // saved login user, so the app sees them from the login.
        user.put("Handdestroyed", handdestroyed);
        user.put("recording", recording);
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(user, User.class));
    }

    /** Records on the recording screen for the seconds given and stops; returns the screen after it. */
    private static Activity record(Activity xy, int seconds) {
        // The first click starts recording. The looper is then advanced by the given seconds so
        // the screen's timers see that much time pass, and the second click stops. In these tests
        // 12 and 15 seconds are accepted, while 5 seconds is refused as too short.
        xy.findViewById(R.id.shoot_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        xy.findViewById(R.id.shoot_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return SykcSupport.next(MovieViewActivity.class);
    }

    private static String badge(Activity page) {
        TextView num = (TextView) page.findViewById(R.id.tv_unupload_num);
        // A hidden badge reads as an empty string, which is what the upload waits compare against.
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
    }

    /** Runs the upload service the list started, as the system would. */
    private static void runStartedService() {
        // Robolectric only records startService calls. The intent the list sent is therefore
        // fetched, and the service is created and given one start command with flags 0 and start
        // id 1.
        Intent service = SykcSupport.startedService(XyUploadService.class);
        Robolectric.buildService(XyUploadService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void aPositiveSampleIsRecordedSavedAndUploaded() throws Exception {
        login(0);
        Activity page = SykcSupport.fromMain(R.id.xy);
        XhListFragment list = SykcSupport.fragment(page);
        // The list starts empty for a fresh login.
        assertEquals(0, SykcSupport.rows(list));

        SykcSupport.scan("SY20240003");
        Activity xy = SykcSupport.next(XyActivity.class);
        Activity movie = record(xy, 12);
        assertTrue(movie instanceof MovieViewActivity);
        // The recording screen closes itself once it hands over to the movie screen.
        assertTrue(xy.isFinishing());

        movie.findViewById(R.id.save).performClick();
        assertTrue(movie.isFinishing());
        SykcSupport.rows(list);
        assertEquals("1", badge(page));
        // One local destroy log now waits for upload, and the badge counts it as 1.
        assertEquals(1, SyncData.getDestroyLogs().size());

        page.findViewById(R.id.tv_upload).performClick();
        runStartedService();
        // The upload has finished only when the local log is gone and the badge is hidden as well.
        SykcSupport.waitFor(() -> SyncData.getDestroyLogs().isEmpty() && "".equals(badge(page)));
        assertEquals(1, SykcSupport.rows(list));
        WorkOrder wo = SykcSupport.item(list, 0);
        assertEquals("SY20240003", wo.getCode());
        DestroyLog video = wo.getDestroyLogs().get(0);
        // After upload, the record's file is the server's URL instead of the local path.
        assertTrue(video.getFile().startsWith("http://"));
        assertEquals("admin", video.getOperator());

        // the card's video row plays the server's video, downloaded first into the video folder
        RecyclerView rows = (RecyclerView) page.findViewById(R.id.recycleView);
        ViewGroup delItems = (ViewGroup) rows.getChildAt(0).findViewById(R.id.delItems);
        // The first child of delItems is the card's video row; clicking it opens the player.
        delItems.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MovieViewActivity player = SykcSupport.next(MovieViewActivity.class);
        DownloadManager dm = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request in the download manager is the one the player just queued.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1));
        assertEquals(video.getFile(), request.getUri().toString());
        // The video is stored under the last path segment of its URL. For example, …/files/a.mp4
        // goes to ysb/video/a.mp4 on external storage.
        String name = video.getFile().substring(video.getFile().lastIndexOf('/') + 1);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "ysb/video/" + name).getPath(),
                request.getDestination().getPath());
        // A video that is already on the server can be played but offers no save.
        assertEquals(View.GONE, player.findViewById(R.id.save).getVisibility());
    }

    @Test
    public void aNegativeSampleIsRefusedAndTooShortAVideoRejected() throws Exception {
        login(0);
        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        SykcSupport.rows((XhListFragment) SykcSupport.fragment(page));
        SykcSupport.scan("SY20240004");
        // A negative result is refused with a toast (该检测结果不是阳性，不能销毁), and no screen may be started
        // for it.
        SykcSupport.waitFor(() -> "该检测结果不是阳性，不能销毁".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());

        SykcSupport.scan("SY20240003");
        XyActivity xy = SykcSupport.next(XyActivity.class);
        xy.findViewById(R.id.shoot_button).performClick();
        // The recorder creates its output file as soon as recording starts, which is why the file
        // can be checked before stopping.
        File video = ((com.veltavio.fastcheck.ui.MovieRecorderView) xy.findViewById(R.id.movieRecorderView)).getmVecordFile();
        assertTrue(video.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        xy.findViewById(R.id.shoot_button).performClick();
        // After only 5 seconds, stopping gives the too-short toast and deletes the file. Nothing
        // is started and the recording screen stays open.
        assertEquals("视频录制时间太短", ShadowToast.getTextOfLatestToast());
        assertFalse(video.exists());
        assertNull(Screens.next());
        assertFalse(xy.isFinishing());
    }

    /** The recording screen follows the user's recording setting: 0 the CCTV platform, 2 none here. */
    @Test
    public void theRecordingScreenFollowsTheUsersSetting() throws Exception {
        // Recording mode 0 sends the scan to McvMainActivity, carrying the work order as the
        // workOrder extra.
        login(0, 0);
        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        SykcSupport.rows((XhListFragment) SykcSupport.fragment(page));
        SykcSupport.scan("SY20240003");
        SykcSupport.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent cctv = shadowOf(page).getNextStartedActivity();
        assertEquals(McvMainActivity.class.getName(), cctv.getComponent().getClassName());
        assertEquals("SY20240003", ((WorkOrder) cctv.getSerializableExtra("workOrder")).getCode());

        // The mode is read from the live login user at each scan, so the change takes effect
        // without logging in again.
        AppContext.getLoginUser().setRecording(2);
        SykcSupport.scan("SY20240003");
        SykcSupport.waitFor(() -> "当前录像方式不支持在本机录像".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /**
     * Clicks the positive button of the newest dialog, then idles so that any dialog it opens
     * becomes the newest for the next call.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aManualEntryIsFilledFromTheScannedBagAndUploadedWithItsVideo() throws Exception {
        // With Handdestroyed 1, the title bar's right icon opens manual entry.
        login(1);
        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        XhListFragment list = SykcSupport.fragment(page);
        assertEquals(0, SykcSupport.rows(list));
        page.findViewById(R.id.title_right_iv).performClick();
        final Activity edit = SykcSupport.next(DestoryInfoEditActivity.class);
        assertTrue(edit instanceof DestoryInfoEditActivity);

        // Scanning a bag code fills the test item and the sample name from the server's data for
        // that bag.
        SykcSupport.scan("CYH000103");
        SykcSupport.waitFor(() -> "有机磷农药".equals(((TextView) edit.findViewById(R.id.jcItem)).getText().toString()));
        assertEquals("宽叶韭菜", ((TextView) edit.findViewById(R.id.cyNameTvThree)).getText().toString());
        edit.findViewById(R.id.upload).performClick();
        // Upload is refused until a reading method (判读方法) has been chosen.
        assertEquals("请选择判读方法", ShadowToast.getTextOfLatestToast());
        edit.findViewById(R.id.testMethod).performClick();
        // Takes the first choice of the list dialog that the click opened.
        SykcSupport.pickDialogItem(0);
        edit.findViewById(R.id.resultEt).performClick();
        SykcSupport.pickDialogItem(0);
        edit.findViewById(R.id.jcTimeTv).performClick();
        // The time field opens two dialogs in turn, and confirming both with their defaults fills
        // it.
        confirmLatestDialog();
        confirmLatestDialog();
        assertFalse(((TextView) edit.findViewById(R.id.jcTimeTv)).getText().toString().isEmpty());

        edit.findViewById(R.id.upload).performClick();
        assertTrue(edit.isFinishing());
        Activity xy = SykcSupport.next(XyActivity.class);
        Activity movie = record(xy, 15);
        // Here the movie screen's upload button sends the video at once, whereas save keeps it for
        // the list to upload.
        movie.findViewById(R.id.upload).performClick();
        SykcSupport.waitFor(movie::isFinishing);
        JSONObject log = server.store.table("destroyLogs").getJSONObject(0);
        // The server record is filed under the work order the bag belongs to, SY20240003, not
        // under the bag code.
        assertEquals("SY20240003", log.getString("code"));
        assertEquals("admin", log.getString("operator"));

        // The list then shows that work order as one card, found by its bag code, with its one
        // video.
        assertEquals(1, SykcSupport.rows(list));
        WorkOrder wo = SykcSupport.item(list, 0);
        assertEquals("CYH000103", wo.getCyhCode());
        assertEquals(1, wo.getDestroyLogs().size());
    }

    /**
     * Creates an empty file in ysb/video, the folder the player downloads into, so the app finds
     * the video on the phone. mkdirs and createNewFile leave an existing folder or file as it is.
     */
    private static File videoFile(String name) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "ysb/video");
        dir.mkdirs();
        File f = new File(dir, name);
        f.createNewFile();
        return f;
    }

    /** A record with no work-order code (typed in by hand) goes up as a manual entry with its test. */
    @Test
    public void aRecordWithoutAWorkOrderCodeIsUploadedAsAManualEntry() throws Exception {
        login(1);
        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        XhListFragment list = SykcSupport.fragment(page);
        SykcSupport.rows(list);

        // The work order has no code, only bag, sample and stall fields and one test log. It goes
        // straight to MovieViewActivity with the video path as the text extra.
        WorkOrder wo = new WorkOrder();
        wo.setCyhCode("CYH900001");
        wo.setSampleName("菠菜");
        wo.setSampleThree("大叶菠菜");
        wo.setStallNoId("7");
        TestLog test = new TestLog();
        test.setTestItemId(1);
        test.setTestMethod("肉眼判读");
        test.setTestResult("疑似阳性");
        test.setCreateDate("2026-12-01 12:00:00");
        ArrayList<TestLog> tests = new ArrayList<TestLog>();
        tests.add(test);
        wo.setTestLogs(tests);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieViewActivity.class)
                .putExtra("workOrder", wo).putExtra("text", videoFile("Video1.mp4").getPath());
        Activity movie = Robolectric.buildActivity(MovieViewActivity.class, intent).setup().get();
        movie.findViewById(R.id.save).performClick();
        SykcSupport.rows(list);
        assertEquals("1", badge(page));

        page.findViewById(R.id.tv_upload).performClick();
        runStartedService();
        SykcSupport.waitFor(() -> SyncData.getDestroyLogs().isEmpty() && "".equals(badge(page)));
        JSONObject log = server.store.table("destroyLogs").getJSONObject(0);
        // ext is true for this record, and the whole work order, test logs included, travels
        // inside it.
        assertTrue(log.getBooleanValue("ext"));
        JSONObject entry = log.getJSONObject("workOrder");
        assertEquals("CYH900001", entry.getString("cyhCode"));
        assertEquals("疑似阳性", entry.getJSONArray("testLogs").getJSONObject(0).getString("testResult"));
        assertEquals(1, SykcSupport.rows(list));
        assertEquals("CYH900001", ((WorkOrder) SykcSupport.item(list, 0)).getCyhCode());
    }

    /**
     * Saves a local destroy log linked to the work order stored under code, so that work order
     * must already be saved locally. The test below does this first.
     */
    private static void saveLocally(String code, String file) {
        WorkOrder wo = SyncData.getWorkOrderByCode(code);
        DestroyLog log = new DestroyLog();
        log.setCode(code);
        log.setFile(file);
        log.setOperator("admin");
        log.setHaveUpload(1);
        log.setWorkOrder(wo);
        SyncData.saveDestroyLog(log);
    }

    /**
     * Adds the record both to the server's destroyLogs table and to the work order's own
     * destroyLogs array, stamped with the current time, so it shows up wherever the server reads
     * either one.
     */
    private JSONObject serverRecord(String code, String file) {
        JSONObject log = new JSONObject().fluentPut("id", server.store.nextId()).fluentPut("code", code)
                .fluentPut("file", file).fluentPut("operator", "admin").fluentPut("haveUpload", 0)
                .fluentPut("createDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
        server.store.table("destroyLogs").add(log);
        server.store.find("workOrders", "code", code).getJSONArray("destroyLogs").add(log);
        return log;
    }

    /** Local unsent records (one card per sample) come first, then the server's; the five filters. */
    @Test
    public void theListMergesLocalAndServerRecordsUnderItsFilters() throws Exception {
        login(0);
        // two local videos of one sample and then one of another; the local work orders as sampling keeps them
        for (String code : new String[]{"SY20240001", "SY20240002"}) {
            WorkOrder wo = com.alibaba.fastjson.JSON.parseObject(server.store.find("workOrders", "code", code).toJSONString(), WorkOrder.class);
            wo.setId(0);
            SyncData.saveWorkOrder(wo);
        }
        saveLocally("SY20240001", videoFile("Video11.mp4").getPath());
        saveLocally("SY20240001", videoFile("Video12.mp4").getPath());
        saveLocally("SY20240002", videoFile("Video21.mp4").getPath());
        // on the server: one video already downloaded here, one not
        String base = "http://127.0.0.1:" + server.getPort() + "/files/";
        serverRecord("SY20240003", base + "cached.mp4");
        videoFile("cached.mp4");
        serverRecord("SY20240004", base + "remote.mp4");

        Activity page = SykcSupport.page(SimpleBackPage.XY, null);
        XhListFragment list = SykcSupport.fragment(page);
        // Four cards: SY20240001's two videos share one card, plus SY20240002 and the two server
        // records. The badge counts the two local cards, not the three videos.
        assertEquals(4, SykcSupport.rows(list));
        assertEquals("2", badge(page));
        // Item 1 is SY20240001 because local cards run newest first and SY20240002 was saved last.
        WorkOrder grouped = SykcSupport.item(list, 1);
        assertEquals("SY20240001", grouped.getCode());
        assertEquals(2, grouped.getDestroyLogs().size());

        String[][] expected = {
                {"SY20240002", "SY20240001"},                 // 未上传 (newest first)
                {"SY20240004", "SY20240003"},                 // 已上传
                {"SY20240002", "SY20240001", "SY20240003"},   // 本地有销毁视频
                {"SY20240004"}};                              // 本地无销毁视频
        // Filter 0, the unfiltered view, was checked above. Filters 1 to 4 are picked by spinner
        // position, and each must list exactly the codes below, in that order.
        for (int filter = 1; filter <= 4; filter++) {
            SykcSupport.pickSpinner(list, filter);
            String[] codes = expected[filter - 1];
            assertEquals("filter " + filter, codes.length, SykcSupport.rows(list));
            for (int i = 0; i < codes.length; i++) {
                assertEquals("filter " + filter, codes[i], ((WorkOrder) SykcSupport.item(list, i)).getCode());
            }
        }
    }
}
