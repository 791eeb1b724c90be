/*
 * Drives the screens reached from McvMainActivity under Robolectric, against the McvPlatform and
 * stub web API that McvTestBase starts, and checks what their lists show and which streams the
 * platform sees. Each test logs the main activity in and calls one of its on… handlers. It then
 * follows the started intent with open, which builds the next activity and keeps its controller so
 * that teardown can destroy it. Work that finishes off the main thread is awaited with waitFor
 * polling a condition. The helpers read row texts straight from adapters and click rows through
 * the ListView, as a user would.
 */
package com.veltavio.fastcheck.mcv;

import static com.veltavio.fastcheck.sy.SykcSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.melraro.client.InputVideo;
import com.melraro.client.TSNode;
import com.melraro.pucamera.PUCamera;
import com.veltavio.fastcheck.R;
import com.veltavio.mcvplatform.McvPlatform;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The screens McvMainActivity opens: record files and their playback, statistics, group list. */
public class McvScreensTest extends McvTestBase {

    /**
     * Controllers of every activity a test started, newest at index 0. Teardown walks this list in
     * order, so screens are destroyed before the screens that launched them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

    /**
     * Takes the intent that from last started. getNextStartedActivity consumes it, so a later call
     * sees the next one. The method asserts that the intent names cls, then builds cls from that
     * same intent so its extras arrive, and runs setup through create, start and resume. If
     * nothing was started, the intent is null and the test fails here.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        opened.add(0, c);
        return c.get();
    }

    /**
     * JUnit runs this override in place of the base method after each test. It destroys the opened
     * screens before super destroys main and stops the platform and server, so no screen outlives
     * the services it talks to.
     */
    @Override
    public void stopStandIns() {
        for (ActivityController<?> c : opened) {
            c.pause().stop().destroy();
        }
        super.stopStandIns();
    }

    /**
     * Each row is built fresh through getView with no recycled view, so the text is the adapter's
     * current binding. An id of 0 means the row view itself is the TextView. For example,
     * texts(files, 0) on the two-file list gives "[rec_1_1.mp4, rec_1_2.mp4]" through
     * List.toString.
     */
    private static List<String> texts(ListView l, int id) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            android.view.View v = l.getAdapter().getView(i, null, l);
            out.add(((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString());
        }
        return out;
    }

    /**
     * Passes row as both the position and the id, so a listener that reads either one sees the
     * same index.
     */
    private static void clickRow(ListView l, int row) {
        l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
    }

    /**
     * Polls until the activity's task reports FINISHED. Because GroupListActivity is passed here
     * too, it must be assignable to StatisticsActivity.
     */
    private static void synced(final StatisticsActivity s) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return s.task.getStatus() == android.os.AsyncTask.Status.FINISHED;
            }
        });
    }

    /** 录像文件 → where → the resource list → 第一中学食堂 → 餐厅: the storage screen it opens */
    private StorageActivity storageOf(final McvMainActivity a, int where) throws Exception {
        // onStorage shows a chooser dialog. Where is the item index picked in it: 0 for front-end
        // records and 1 for platform records, going by the tests. It must come back unchanged as
        // extra-type.
        a.onStorage(null);
        android.support.v7.app.AlertDialog choose = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the chooser item with a null view, passing where as both the position and the id.
        choose.getListView().performItemClick(null, where, where);
        // The resource list fragment appears only after the choice is handled, so the code waits
        // for its tag before casting.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.getFragmentManager().findFragmentByTag("ResListFragment") != null;
            }
        });
        final ListView res = ((ResListFragment) a.getFragmentManager().findFragmentByTag("ResListFragment")).getListView();
        // The search below starts at row 1, so row 0 is never taken as the unit. A count above 1
        // means at least one row after it has loaded.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return res.getCount() > 1;
            }
        });
        // Clicking the unit's row is expected to put its inputs under it. Position 2 must then
        // hold an InputVideo, and clicking that row is what starts StorageActivity.
        for (int i = 1; i < res.getCount(); i++) {
            if ("第一中学食堂".equals(((TSNode) res.getItemAtPosition(i)).getName())) {
                res.performItemClick(null, i, i);
                break;
            }
        }
        assertTrue(res.getItemAtPosition(2) instanceof InputVideo);
        res.performItemClick(null, 2, 2);

        // peek leaves the intent queued, so open can still take it. The extras must carry the
        // chooser index, the unit's puid and input index 1.
        Intent i = shadowOf(a).peekNextStartedActivity();
        assertEquals(where, i.getIntExtra("extra-type", -1));
        assertEquals("151000000000000001", i.getStringExtra("target-puid"));
        assertEquals(1, i.getIntExtra("target-idx", -1));
        return open(a, StorageActivity.class);
    }

    /**
     * Idling the main looper runs the work posted by the click before polling starts.
     * streams().get(0) assumes the stream this playback opened is the first one the platform
     * holds.
     */
    private void playsTheFile(final StorageActivity s, ListView files, int row, String kind) throws Exception {
        clickRow(files, row);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView status = (TextView) s.findViewById(R.id.play_status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "播放中".equals(status.getText().toString());
            }
        });
        McvPlatform.Stream vod = platform.streams().get(0);
        assertEquals(kind, vod.kind);
    }

    @Test
    public void listsACamerasFrontEndRecordsAndPlaysOne() throws Exception {
        final StorageActivity s = storageOf(openMainLoggedIn(), 0);
        final ListView files = (ListView) s.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return files.getAdapter().getCount() > 0;
            }
        });
        // the two files of the last day, not the older one
        assertEquals("[rec_1_1.mp4, rec_1_2.mp4]", texts(files, 0).toString());
        // Plays the second file, rec_1_2.mp4.
        playsTheFile(s, files, 1, "vod");
        assertEquals(1, platform.streams().get(0).idx);
        // the file's end reaches the screen
        final TextView status = (TextView) s.findViewById(R.id.play_status);
        // The status moves past "playing" only when the end of the stream reaches the screen, so
        // this wait fails if the end event is lost.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "播放结束".equals(status.getText().toString());
            }
        });
    }

    @Test
    public void listsACamerasPlatformRecordsAndPlaysOne() throws Exception {
        final StorageActivity s = storageOf(openMainLoggedIn(), 1);
        final ListView files = (ListView) s.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return files.getAdapter().getCount() > 0;
            }
        });
        // The platform store holds a single file for this input, in contrast to the two front-end
        // files above.
        assertEquals("[css_1_1.mp4]", texts(files, 0).toString());
        // a platform file plays through a token pair
        playsTheFile(s, files, 0, "vod");
    }

    @Test
    public void statisticsCountUnitsAndCamerasAndFollowOnlineEvents() throws Exception {
        McvMainActivity a = openMainLoggedIn();
        a.onGroupStatistics(null);
        StatisticsActivity st = open(a, StatisticsActivity.class);
        final ListView l = (ListView) st.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return l.getAdapter().getCount() == 2;
            }
        });
        // The top-level statistics screen is titled with the all-groups label.
        assertEquals("全部分组", st.getTitle().toString());
        assertEquals("[城区学校, 城区餐饮]", texts(l, R.id.name).toString());
        // Row 1 is the catering group. Before any event, 1 of its 2 units and 1 of its 2 cameras
        // are online.
        assertEquals("在线主体数：1\t主体数：2\n在线摄像头数：1\t摄像头数：2", texts(l, R.id.statistics).get(1));
        String cat = texts(l, R.id.category_statistics).get(1);
        // Checked with startsWith, so category lines after the first three are not pinned.
        assertTrue(cat, cat.startsWith("学校摄像头数：0\t学校主体数：0\n餐饮摄像头数：1\t餐饮主体数：1\n单位摄像头数：1\t单位主体数：1"));

        // the restaurant's unit comes on line: the platform's event reaches the cache
        platform.setOnline("151000000000000003", true);
        // Each poll advances the looper clock by 600 ms, so refresh work posted with a delay after
        // the platform event can run. Without advancing the clock, that delayed work would never
        // fire.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
                return texts(l, R.id.statistics).get(1).startsWith("在线主体数：2");
            }
        });
        // After the event, both units and both cameras count as online, in the same line format as
        // before.
        assertEquals("在线主体数：2\t主体数：2\n在线摄像头数：2\t摄像头数：2", texts(l, R.id.statistics).get(1));

        // Clicking a group in statistics opens NodelistActivity on that group's subgroups, the two
        // schools.
        clickRow(l, 0);
        NodelistActivity nodes = open(st, NodelistActivity.class);
        final ListView ln = (ListView) nodes.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ln.getAdapter().getCount() == 2;
            }
        });
        assertEquals("[[分组] 第一中学, [分组] 阳光幼儿园]", texts(ln, R.id.name).toString());
    }

    @Test
    public void groupListGoesDownToACameraAndPlaysIt() throws Exception {
        McvMainActivity a = openMainLoggedIn();
        a.onShowGroupList(null);
        GroupListActivity root = open(a, GroupListActivity.class);
        final ListView l = (ListView) root.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return l.getAdapter().getCount() == 2;
            }
        });
        assertEquals("[[分组] 城区学校, [分组] 城区餐饮]", texts(l, R.id.name).toString());
        // the statistics sync again meanwhile: the listed groups keep their ids
        synced(root);
        // Reopening statistics runs another sync. The click below uses the row list loaded before
        // it, so it proves the group ids still resolve.
        a.onGroupStatistics(null);
        synced(open(a, StatisticsActivity.class));
        clickRow(l, 0);
        GroupListActivity schools = open(root, GroupListActivity.class);
        final ListView l2 = (ListView) schools.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return l2.getAdapter().getCount() == 2;
            }
        });
        // A subgroup screen is titled with the name of the row clicked.
        assertEquals("城区学校", schools.getTitle().toString());
        assertEquals("[[分组] 第一中学, [分组] 阳光幼儿园]", texts(l2, R.id.name).toString());
        clickRow(l2, 0);
        GroupListActivity school = open(schools, GroupListActivity.class);
        final ListView l3 = (ListView) school.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return l3.getAdapter().getCount() == 2;
            }
        });
        assertEquals("[[摄像头] 后厨, [摄像头] 餐厅]", texts(l3, R.id.name).toString());
        // Camera rows show the online state and then the longitude and latitude.
        assertEquals("在线\n经度:120.1551\t纬度:30.2741", texts(l3, R.id.statistics).get(1));
        clickRow(l3, 1);
        // The play intent carries the camera's puid and index under the PUCamera column keys. peek
        // keeps it queued for open.
        Intent play = shadowOf(school).peekNextStartedActivity();
        assertEquals("151000000000000001", play.getStringExtra(PUCamera.COL_CAMERA_PUID));
        assertEquals(1, play.getIntExtra(PUCamera.COL_CAMERA_IDX, -1));
        PlayActivity p = open(school, PlayActivity.class);
        final TextView status = (TextView) p.findViewById(R.id.play_status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "播放中".equals(status.getText().toString());
            }
        });
    }

    @Test
    public void multiPlayShowsFourOnlineCamerasAndPlatformData() throws Exception {
        final McvMainActivity a = openMainLoggedIn();
        // onShowResList loads the resource tree into the static McvMainActivity.sRoot. The
        // multi-play screens read it, so it must be non-null before they open.
        a.onShowResList(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return McvMainActivity.sRoot != null;
            }
        });
        a.onMultiPlay(null);
        open(a, MultiPlay.class);
        // Every stream the platform holds is counted, so this passes once exactly four are
        // connected. Each of them must belong to a unit that is online.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int connected = 0;
                for (McvPlatform.Stream st : platform.streams()) {
                    if (st.connected) connected++;
                }
                return connected == 4;
            }
        });
        for (McvPlatform.Stream st : platform.streams()) {
            assertTrue(platform.unit(st.puid).online);
        }

        a.onMultiFragmentPlay(null);
        open(a, MultiFragmentPlay.class);
        // Streams left over from MultiPlay stay in streams(). Counting only those on DEMO_PUID
        // isolates the three that MultiFragmentPlay opens.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int demo = 0;
                for (McvPlatform.Stream st : platform.streams()) {
                    if (st.connected && McvPlatform.DEMO_PUID.equals(st.puid)) demo++;
                }
                return demo == 3;
            }
        });

        a.onSPData(null);
        SPActivity sp = open(a, SPActivity.class);
        String info = ((TextView) sp.findViewById(R.id.sp_info)).getText().toString();
        // The first lines of the SP info must echo the address and port that McvTestBase set, the
        // platform account, and the platform type.
        assertTrue(info, info.startsWith("地址：127.0.0.1:29988\n用户：cdnm-ict\n类型：平台\n"));
    }

    @Test
    public void statisticsSayWhenThePlatformHasNoGroups() throws Exception {
        McvMainActivity a = openMainLoggedIn();
        a.onGroupStatistics(null);
        final StatisticsActivity st = open(a, StatisticsActivity.class);
        final ListView l = (ListView) st.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return l.getAdapter().getCount() == 2;
            }
        });
        // the groups are gone from the platform: the next sync finds none, and says so
        platform.removeGroups();
        a.onGroupStatistics(null);
        final StatisticsActivity again = open(a, StatisticsActivity.class);
        // Waits for the newest dialog to be a showing AlertDialog, because the failure is reported
        // after the sync finishes in the background.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                        && ShadowDialog.getLatestDialog().isShowing();
            }
        });
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("没有获取到分组列表，可能服务器端没有配置分组。",
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // The positive button finishes the screen. Idling runs that posted work before isFinishing
        // is checked.
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void playingAnOfflineCameraSaysTheUnitIsOffline() throws Exception {
        openMainLoggedIn();
        // Builds PlayActivity directly rather than through main, for unit 151000000000000003,
        // which the statistics test shows as offline until setOnline.
        Intent i = new Intent(main.get(), PlayActivity.class)
                .putExtra(PUCamera.COL_CAMERA_PUID, "151000000000000003").putExtra(PUCamera.COL_CAMERA_IDX, 0);
        ActivityController<PlayActivity> c = Robolectric.buildActivity(PlayActivity.class, i).setup();
        // Kept in opened so that teardown destroys this screen as well.
        opened.add(0, c);
        final TextView status = (TextView) c.get().findViewById(R.id.play_status);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return status.getText().toString().startsWith("播放失败");
            }
        });
        // the platform's error code, in words from the error tables (in the host's language)
        String text = status.getText().toString();
        // The error code 20 is shown with text that depends on the host locale, so either language
        // is accepted.
        assertTrue(text, text.equals("播放失败：The unit is offline (20)") || text.equals("播放失败：设备不在线 (20)"));
    }
}
