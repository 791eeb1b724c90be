/*
 * Runs the CCTV screen against the platform and stub server held by McvTestBase, reaching the
 * activity through openMain or openMainLoggedIn. The helpers open the resource list and wait for
 * it to fill, render rows as name plus online state, click a row by name, and read the activity's
 * private mBundle. The VAHelper state of mBundle shows how far a live view has got. Tests then
 * check what the platform saw (its open streams and command log), together with toasts, log lines
 * and written files.
 */
package com.veltavio.fastcheck.mcv;

import static com.veltavio.fastcheck.sy.SykcSupport.waitFor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melraro.client.InputVideo;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSNode;
import com.melraro.va.VAHelper;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.R;
import com.veltavio.fastcheck.bean.User;
import com.veltavio.fastcheck.xy.MovieViewActivity;
import com.veltavio.mcvplatform.McvPlatform;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The CCTV recording screen from a work order: login, resources, live view, PTZ, record. */
public class McvMainActivityTest extends McvTestBase {

    private ListView resList(final McvMainActivity a) throws Exception {
        // rows and click skip row 0, so a count above one means at least one resource row has
        // arrived.
        a.onShowResList(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = a.getFragmentManager().findFragmentByTag("ResListFragment");
                return f != null && f.getView() != null && ((ResListFragment) f).getListView().getCount() > 1;
            }
        });
        return ((ResListFragment) a.getFragmentManager().findFragmentByTag("ResListFragment")).getListView();
    }

    private static List<String> rows(ListView l) {
        List<String> out = new ArrayList<String>();
        for (int i = 1; i < l.getCount(); i++) {
            TSNode n = (TSNode) l.getItemAtPosition(i);
            // Only units that are not InputVideo carry the online suffix; everything else shows
            // its plain name.
            out.add(n instanceof PeerUnit && !(n instanceof InputVideo)
                    ? n.getName() + (((PeerUnit) n).isOnline() ? "(在线)" : "(不在线)") : n.getName());
        }
        return out;
    }

    /**
     * Clicks the first row whose name matches; a missing name fails the test instead of clicking
     * nothing.
     */
    private static void click(ListView l, String name) {
        for (int i = 1; i < l.getCount(); i++) {
            if (((TSNode) l.getItemAtPosition(i)).getName().equals(name)) {
                l.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static VAHelper.VABundle bundle(McvMainActivity a) throws Exception {
        // mBundle is private, hence the reflection; it is null while no live view runs.
        Field f = McvMainActivity.class.getDeclaredField("mBundle");
        f.setAccessible(true);
        return (VAHelper.VABundle) f.get(a);
    }

    @Test
    public void logsInListsUnitsPlaysACameraAndTurnsIt() throws Exception {
        final McvMainActivity a = openMainLoggedIn();
        // The login toast shows the platform session exists before the resource list is asked for.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "登录成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        ListView l = resList(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.operation_container).getVisibility());
        assertEquals(McvPlatform.SYSTEM_NAME, McvMainActivity.sRoot.getName());
        // units online first, the domain last
        assertEquals("[第一中学食堂(在线), 演示设备(在线), 阳光幼儿园(在线), 好味餐馆(不在线), 城区]", rows(l).toString());
        // Clicking a unit replaces the list with its cameras; clicking a camera closes the list
        // and starts that camera's live view.
        click(l, "第一中学食堂");
        assertEquals("[后厨, 餐厅]", rows(l).toString());
        click(l, "餐厅");
        // Idling the main looper lets the fragment removal run before the tag lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getFragmentManager().findFragmentByTag("ResListFragment"));

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                VAHelper.VABundle b = bundle(a);
                // The wait ends only once the bundle is in STEP_KEY_FRAME_GOTTEN, not merely when
                // it exists.
                return b != null && VAHelper.getState(b) == VAHelper.STEP_KEY_FRAME_GOTTEN;
            }
        });
        // The chosen camera's stream is the only one open: its unit's id at channel 1.
        McvPlatform.Stream live = platform.streams().get(0);
        assertEquals("151000000000000001", live.puid);
        assertEquals(1, live.idx);

        // the PTZ buttons turn the demo unit's head for a second
        a.findViewById(R.id.left).performClick();
        // 1100 ms is just past the second the turn lasts, so the scheduled stop has run and the
        // log holds start, then stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("[" + McvPlatform.DEMO_PUID + "/PTZ/0 C_PTZ_StartTurnLeft, "
                + McvPlatform.DEMO_PUID + "/PTZ/0 C_PTZ_StopTurn]", platform.log.toString());

        // stop the live view
        a.onRend(null);
        // onRend toggles: called while a view plays, it tears the view down, leaving no bundle and
        // no open stream.
        assertNull(bundle(a));
        assertEquals(0, platform.streams().size());
    }

    @Test
    public void snapshotsAndRecordsTheLiveViewAndHandsTheFileOn() throws Exception {
        final McvMainActivity a = openMainLoggedIn();
        // Called with nothing playing, onRend starts a live view without a camera picked from the
        // list.
        a.onRend(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                VAHelper.VABundle b = bundle(a);
                return b != null && VAHelper.getState(b) == VAHelper.STEP_KEY_FRAME_GOTTEN;
            }
        });
        // a snapshot of the view's picture goes to <external>/111.jpg
        File snap = new File(android.os.Environment.getExternalStorageDirectory(), "111.jpg");
        // With the key frame already in, the snapshot file is written at once and is checked
        // without waiting.
        a.onSnapshot(null);
        assertTrue(snap.length() > 0);

        a.onRecord(null);
        assertEquals("停止录像", ((android.widget.Button) a.findViewById(R.id.btn_record)).getText().toString());
        // 300 ms of real time lets frames reach the recording before it is stopped.
        Thread.sleep(300);
        a.onRecord(null);
        // Stopping hands the mp4's path to MovieViewActivity in the text extra and finishes this
        // screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MovieViewActivity.class.getName(), next.getComponent().getClassName());
        File video = new File(next.getStringExtra("text"));
        assertTrue(video.getName().matches("Video\\d+\\.mp4"));
        assertTrue(video.length() > 0);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aSnapshotAskedForBeforeThePictureShowsIsTakenFromTheFirstKeyFrame() throws Exception {
        final McvMainActivity a = openMainLoggedIn();
        final File snap = new File(android.os.Environment.getExternalStorageDirectory(), "111.jpg");
        a.onRend(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return bundle(a) != null;
            }
        });
        // Here the bundle exists but no key frame has arrived yet, so the file only appears later
        // and must be waited for.
        a.onSnapshot(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snap.length() > 0;
            }
        });
    }

    @Test
    public void talksWithTheDemoUnitAndReadsItsGps() throws Exception {
        // the microphone: a slice of silence every 20 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int off, int size, boolean blocking) {
                // Reporting the full size after each 20 ms sleep makes every read a complete
                // buffer at real-time pace.
                SystemClock.sleep(20);
                return size;
            }
        });
        final McvMainActivity a = openMainLoggedIn();
        // The wait needs a talk stream that is both present and connected before the button is
        // pressed.
        a.onTalk(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (McvPlatform.Stream st : platform.streams()) {
                    if ("talk".equals(st.kind) && st.connected) return true;
                }
                return false;
            }
        });
        McvPlatform.Stream talk = platform.streams().get(0);
        assertEquals(McvPlatform.DEMO_PUID, talk.puid);
        // pressed: the voice goes out; released: it stops
        View press = a.findViewById(R.id.press_talk);
        // Holding the button sends voice; two received packets at the platform show audio keeps
        // flowing while held.
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("松开听话", ((android.widget.TextView) press).getText().toString());
        final McvPlatform.Stream t = talk;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return t.received.size() >= 2;
            }
        });
        press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Releasing the button and a second onTalk close the talk stream, leaving none open.
        a.onTalk(null);
        assertEquals(0, platform.streams().size());

        // The GPS reply shows only as a log line under tag MC: the wait finds one, then all such
        // lines are searched for the exact coordinates.
        a.onGPS(null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MC")) {
                    if (item.msg.startsWith("GPS数据获取到了")) return true;
                }
                return false;
            }
        });
        boolean seen = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MC")) {
            seen |= item.msg.equals("GPS数据获取到了：\n经度：120.1600\t纬度：30.2700");
        }
        assertTrue(seen);
        a.onGPS(null);
    }

    @Test
    public void theSeedsCctvRecordingUserLogsInToThePlatform() throws Exception {
        // The seeded user whose recording field is 0 becomes the logged-in user, and
        // openMainLoggedIn must still reach a platform login.
        AppContext.instance().saveLoginInfo(JSON.toJavaObject(server.store.find("users", "recording", 0), User.class));
        openMainLoggedIn();
    }

    @Test
    public void aWrongPlatformPasswordIsRefused() throws Exception {
        JSONObject info = server.store.find("markInfos", "username", "caiyang");
        // Editing the seeded markInfos row in the server's store changes the platform password the
        // screen will use.
        info.put("ictPassword", "wrong");
        openMain();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "登录未成功：-3012".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused login leaves the static mMC null.
        assertNull(McvMainActivity.mMC);
    }

    @Test
    public void withoutAPlatformAccountTheScreenCloses() throws Exception {
        JSONObject info = server.store.find("markInfos", "username", "caiyang");
        // With ictAccount emptied, the screen closes with a toast and mMC stays null.
        info.put("ictAccount", "");
        final McvMainActivity a = openMain();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
        assertEquals("没有配置千里眼账号密码，请联系管理员", ShadowToast.getTextOfLatestToast());
        assertNull(McvMainActivity.mMC);
    }
}
