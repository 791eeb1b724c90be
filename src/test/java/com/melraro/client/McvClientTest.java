/*
 * Runs the MCHelper client library under Robolectric against McvPlatform listening on port 19988.
 * Tests log in as needed and keep the MC handle in a field so tearDown can log out. They then
 * check the resource tree, reply and event parsing, record file queries, PTZ commands and a live
 * stream. Counts and results come back through one-element arrays, and return values are 0 on
 * success or an error code.
 */
package com.melraro.client;

import android.app.Application;

import com.melraro.channel.MC;
import com.melraro.va.VAHelper;
import com.veltavio.mcvplatform.McvPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The client library against the platform stand-in: login, the resource tree, the replies' XML. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class McvClientTest {

    private McvPlatform platform;
    private MC mc;

    @Before
    public void setUp() {
        platform = McvPlatform.start(19988);
    }

    @After
    public void tearDown() {
        // mc is null when no login ran, and a refused login leaves it null too.
        if (mc != null) {
            MCHelper.logout(mc);
        }
        platform.stop();
    }

    /**
     * The library puts the handle in out[0], and whatever it holds, even null, replaces mc.
     */
    private int login(String address, String password) throws Exception {
        MC[] out = new MC[1];
        int r = MCHelper.login(RuntimeEnvironment.getApplication(), address, 19988, "cdnm-ict", password, "EPID", false, out);
        mc = out[0];
        return r;
    }

    @Test
    public void loginIsRefusedOrUnreachable() throws Exception {
        assertEquals(-3012, login("127.0.0.1", "wrong"));
        assertNull(mc);
        assertEquals(-3010, login("127.0.0.2", "ict123"));
        assertEquals(0, login("127.0.0.1", "ict123"));
        assertTrue(mc.isPlatform());
    }

    @Test
    public void resourceTreeHasUnitsAndTheirCameras() throws Exception {
        assertEquals(0, login("127.0.0.1", "ict123"));
        DomainNode root = new DomainNode();
        DomainRoadSets drs = new DomainRoadSets();
        assertEquals(0, MCHelper.getDomainRoad(mc, drs));
        drs.format(root);
        assertEquals(McvPlatform.SYSTEM_NAME, root.getName());
        PeerUnit[] pus = new PeerUnit[1000];
        // count goes in as the capacity of pus, 1000, and comes back as the number of units found,
        // 4.
        int[] count = {1000};
        assertEquals(0, root.queryPUIDSets(mc, 0, count, pus));
        assertEquals(4, count[0]);
        // page works the same way: 400 goes in and 4 comes out.
        int[] page = {400};
        assertEquals(0, root.queryPUIDRes(mc, 0, page));
        assertEquals(4, page[0]);

        PeerUnit school = (PeerUnit) root.findById("151000000000000001");
        assertEquals("第一中学食堂", school.getName());
        assertTrue(school.isOnline());
        assertEquals(30.2741, school.getLat(), 1e-6);
        List<String> kinds = new ArrayList<String>();
        for (TSNode n : school.getChildren()) {
            kinds.add(n.getClass().getSimpleName() + ":" + ((PeerUnit) n).getResIdx() + ":" + n.getName());
            // Every child points back at the unit through mParent.
            assertEquals(school, n.mParent);
        }
        assertEquals("[InputVideo:0:后厨, InputVideo:1:餐厅, PTZ:0:云台, OutputAudio:0:喇叭, Storager:0:存储]", kinds.toString());
        // Resource IDs join the unit ID, the resource type and the index with underscores.
        InputVideo iv = (InputVideo) school.findById("151000000000000001_IV_1");
        assertEquals("IV", iv.getResType());
        assertFalse(((PeerUnit) root.findById("151000000000000003")).isOnline());
        // the domain road is a child of the root too (an empty domain)
        assertTrue(root.findById("1") instanceof DomainNode);
    }

    @Test
    public void commonAndCustomRepliesAreCheckedAndParsed() throws Exception {
        Element[] out = new Element[1];
        // On a match, parseCustomResp returns 0 and puts the C element in out[0], whose first
        // child is A. A different OptID gives -2, a nonzero SPError is returned as is (7 here),
        // and a root other than M gives -1.
        String ok = "<M Type=\"CusResp\">\n  <C OptID=\"C_X\" SPError=\"0\">\n    <A/>\n  </C>\n</M>";
        assertEquals(0, MCHelper.parseCustomResp(ok, "C_X", out));
        assertEquals("A", TSXMLHelper.getFirstChildElement(out[0]).getTagName());
        assertEquals(-2, MCHelper.parseCustomResp(ok, "C_Y", out));
        assertEquals(7, MCHelper.parseCustomResp("<M><C OptID=\"C_X\" SPError=\"7\"/></M>", "C_X", out));
        assertEquals(-1, MCHelper.parseCustomResp("<N/>", "C_X", out));
        // The Res element's Error, 20, is reported even though the C element's SPError is 0.
        assertEquals(20, MCHelper.parseRespError("<M><C SPError=\"0\"><Res Error=\"20\"/></C></M>"));

        TSEvent ev = TSEvent.from("<M Type=\"Event\"><E ID=\"E_PU_Offline\" Time=\"100\" Level=\"Notify\">"
                + "<Src Type=\"201\" ID=\"P1\"><Res Type=\"ST\" Idx=\"0\"/></Src></E></M>");
        assertEquals("E_PU_Offline", ev.mID);
        assertEquals(100, ev.mTime);
        assertEquals(TSEvent.Level.Notify, ev.mLevel);
        assertEquals("P1", ev.mSrc.mSrcID);
        assertEquals("ST", ev.mSrc.mResType);

        Element req = MCHelper.generateCommonRoot("C", 2, "E1");
        TSXMLHelper.createElement(req, "Res", "Type", "PTZ", "Idx", 0);
        // Attributes come out in name order, Idx before Type and EPID before Prio and Type,
        // whatever order they were added in.
        assertEquals("<M Type=\"ComReq\"><C EPID=\"E1\" Prio=\"2\" Type=\"C\"><Res Idx=\"0\" Type=\"PTZ\"/></C></M>",
                TSXMLHelper.node2string(req.getOwnerDocument()));
    }

    @Test
    public void recordFilesOfTheLastDayAndPtz() throws Exception {
        assertEquals(0, login("127.0.0.1", "ict123"));
        long now = System.currentTimeMillis() / 1000;
        List<StoredFileInfo> files = new ArrayList<StoredFileInfo>();
        boolean[] cont = new boolean[1];
        // Queries the unit's SG storage at index 0 over the last 86400 seconds, for at most 100
        // files.
        assertEquals(0, MCHelper.queryInStorager(mc, new MCHelper.ResInfo("151000000000000001", "SG", 0), 1,
                now - 86400, now, 100, true, files, cont));
        assertEquals(2, files.size());
        StoredFileInfo f = files.get(0);
        assertEquals("rec_1_1.mp4", f.mName);
        assertEquals("[Schedule]", f.mReasons.toString());
        assertEquals("SG", f.mDstResType);
        assertFalse(f.mInCloud);

        files.clear();
        // The storage cell query for the IV resource returns one cloud file whose source index is
        // 0.
        assertEquals(0, MCHelper.queryInStorageCell(mc, new MCHelper.ResInfo("151000000000000001", "IV", 0),
                now - 86400, now, true, files));
        assertEquals(1, files.size());
        assertTrue(files.get(0).mInCloud);
        assertEquals(0, files.get(0).mSrcResIdx);
        assertNotNull(files.get(0).mID);

        // The offline unit's storage gives 20. files still holds the earlier result, so this call
        // is checked only by its return value.
        assertEquals(20, MCHelper.queryInStorager(mc, new MCHelper.ResInfo("151000000000000003", "SG", 0), 0,
                now - 86400, now, 100, true, files, cont));

        // Turning with -2 sends C_PTZ_StartTurnLeft and zoom 0 sends C_PTZ_StopPictureZoom, as the
        // platform's log shows.
        assertEquals(0, MCHelper.turnPTZ(mc, McvPlatform.DEMO_PUID, 0, -2));
        assertEquals(0, MCHelper.zoomPTZ(mc, McvPlatform.DEMO_PUID, 0, 0));
        assertEquals("[" + McvPlatform.DEMO_PUID + "/PTZ/0 C_PTZ_StartTurnLeft, " + McvPlatform.DEMO_PUID
                + "/PTZ/0 C_PTZ_StopPictureZoom]", platform.log.toString());
    }

    @Test
    public void liveStreamReachesTheFirstKeyFrame() throws Exception {
        assertEquals(0, login("127.0.0.1", "ict123"));
        VAHelper.VABundle b = VAHelper.start(RuntimeEnvironment.getApplication(), null,
                McvPlatform.DEMO_PUID, "IV", 0, mc, null);
        long end = System.currentTimeMillis() + 5000;
        int r = 0;
        // Each nextStep call moves the bundle on by one stage. The test accepts 0 and 4001 from
        // every step and gives up after five seconds.
        while (VAHelper.getState(b) != VAHelper.STEP_KEY_FRAME_GOTTEN && System.currentTimeMillis() < end) {
            r = VAHelper.nextStep(b);
            assertTrue("nextStep " + r, r == 0 || r == 4001);
        }
        assertEquals(VAHelper.STEP_KEY_FRAME_GOTTEN, VAHelper.getState(b));
        assertEquals(1, platform.streams().size());
        VAHelper.stop(b);
        // Stopping the bundle closes the platform's only stream.
        assertEquals(0, platform.streams().size());
    }
}
