// Stand-in for the melraro video platform (its CAS, scheduler, storage and the units behind it) that libTSChannel talks to: in memory, reached through ShadowMC / ShadowDTC at a loopback address.
package com.veltavio.mcvplatform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A platform at host:port with accounts, units (PUs) and their resources, camera groups, and
 * record files (on the units' storage and in the platform's). It answers the client's XML
 * requests as the real one does, keeps what units were told (PTZ, key frames) in a log, notifies
 * logged-in sessions when a unit goes on or off line, and opens data channels (by token) that
 * deliver frames: live video (an H.264 key frame with SPS/PPS every 25 frames), a record file's
 * frames then the end, GPS fixes, or a talk channel that takes the client's audio.
 */
public class McvPlatform {

    public static final String SYSTEM_NAME = "千里眼演示平台";
    /** the unit the demo buttons of McvMainActivity use */
    public static final String DEMO_PUID = "201115203658482063";

    /** native result codes of the channel library (MC adds ±3000) */
    public static final int NATIVE_WOULDBLOCK = 1, NATIVE_UNREACHABLE = -10, NATIVE_REFUSED = -12;
    /** error codes in replies */
    public static final int ERR_OFFLINE = 20, ERR_NO_RES = 21, ERR_UNKNOWN_OPT = 22;

    private static final Map<String, McvPlatform> sPlatforms = new ConcurrentHashMap<String, McvPlatform>();

    public static class Res {
        public final String type, name;
        public final int idx;

        Res(String type, int idx, String name) {
            this.type = type;
            this.idx = idx;
            this.name = name;
        }
    }

    public static class Unit {
        public final String puid, name;
        public volatile boolean online;
        public final double lat, lng;
        public final List<Res> res = new ArrayList<Res>();

        Unit(String puid, String name, boolean online, double lat, double lng) {
            this.puid = puid;
            this.name = name;
            this.online = online;
            this.lat = lat;
            this.lng = lng;
        }

        Res find(String type, int idx) {
            for (Res r : res) {
                if (r.type.equals(type) && r.idx == idx) return r;
            }
            return null;
        }
    }

    /** a group (node 0) or a node of a group, with child nodes and cameras (puid, idx) */
    public static class Group {
        public final int index, node;
        public final String name;
        public final List<Group> nodes = new ArrayList<Group>();
        public final List<Object[]> cameras = new ArrayList<Object[]>();

        Group(int index, int node, String name) {
            this.index = index;
            this.node = node;
            this.name = name;
        }
    }

    public static class RecordFile {
        public final String puid, name, path, id;
        public final int idx;
        public final long begin, end, size;
        public final boolean cloud;

        RecordFile(String puid, int idx, String name, long begin, long end, boolean cloud) {
            this.puid = puid;
            this.idx = idx;
            this.name = name;
            this.path = cloud ? "/css/" + puid + "/" : "/sd/record/";
            this.begin = begin;
            this.end = end;
            this.size = (end - begin) * 64 * 1024;
            this.cloud = cloud;
            this.id = cloud ? "F" + Math.abs((puid + name).hashCode()) : "";
        }
    }

    /** a data channel: what the client asked for, and the frames it is given */
    public static class Stream {
        public final String kind, puid, token;
        public final int idx;
        public int frameNo;
        public long lastFrameMillis;
        public int framesLeft = -1;
        public final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
        public volatile boolean connected;
        public long bytes;
        /** a frame the client's buffer was too small for, and its info */
        byte[] pending;
        int[] pendingInfo;

        Stream(String kind, String puid, int idx) {
            this.kind = kind;
            this.puid = puid;
            this.idx = idx;
            this.token = UUID.randomUUID().toString().replace("-", "");
        }
    }

    public static class Session {
        final String user;
        final ConcurrentLinkedQueue<String> notifies = new ConcurrentLinkedQueue<String>();
        final Map<Integer, String> replies = new ConcurrentHashMap<Integer, String>();

        Session(String user) {
            this.user = user;
        }
    }

    public final String host;
    public final int port;
    private final Map<String, byte[]> mAccounts = new HashMap<String, byte[]>();
    private final Map<String, Unit> mUnits = new LinkedHashMap<String, Unit>();
    private final List<Group> mGroups = new ArrayList<Group>();
    private final List<RecordFile> mFiles = new ArrayList<RecordFile>();
    private final Map<String, Stream> mStreams = new ConcurrentHashMap<String, Stream>();
    private final List<Session> mSessions = new ArrayList<Session>();
    /** what units were told to do: "puid/type/idx OptID", in order */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private McvPlatform(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** A platform with the demo data, reachable at 127.0.0.1 and the given port. */
    public static McvPlatform start(int port) {
        McvPlatform p = new McvPlatform("127.0.0.1", port);
        p.seed();
        sPlatforms.put(p.host + ":" + port, p);
        return p;
    }

    /** A run's platform: started at 127.0.0.1:9988, and the app's settings pointed at it. */
    public static McvPlatform plugIn(android.content.Context app) {
        McvPlatform p = start(9988);
        com.veltavio.fastcheck.AppConfig.getAppConfig(app).set("mcv.address", p.host);
        com.veltavio.fastcheck.AppConfig.getAppConfig(app).set("mcv.port", String.valueOf(p.port));
        System.out.println("video platform stand-in on " + p.host + ":" + p.port);
        return p;
    }

    public void stop() {
        sPlatforms.remove(host + ":" + port);
    }

    /** the platform reachable at that address, or null */
    public static McvPlatform at(String host, int port) {
        return sPlatforms.get(host + ":" + port);
    }

    private void seed() {
        addAccount("cdnm-ict", "ict123");
        Unit a = unit("151000000000000001", "第一中学食堂", true, 30.2741, 120.1551);
        a.res.add(new Res("IV", 0, "后厨"));
        a.res.add(new Res("IV", 1, "餐厅"));
        a.res.add(new Res("PTZ", 0, "云台"));
        a.res.add(new Res("OA", 0, "喇叭"));
        a.res.add(new Res("SG", 0, "存储"));
        Unit b = unit("151000000000000002", "阳光幼儿园", true, 30.2811, 120.1702);
        b.res.add(new Res("IV", 0, "厨房"));
        b.res.add(new Res("SG", 0, "存储"));
        Unit c = unit("151000000000000003", "好味餐馆", false, 30.2655, 120.1490);
        c.res.add(new Res("IV", 0, "操作间"));
        Unit d = unit(DEMO_PUID, "演示设备", true, 30.2700, 120.1600);
        d.res.add(new Res("IV", 0, "演示摄像头"));
        d.res.add(new Res("PTZ", 0, "云台"));
        d.res.add(new Res("OA", 0, "喇叭"));
        d.res.add(new Res("GPS", 0, "定位"));
        d.res.add(new Res("SG", 0, "存储"));

        Group schools = new Group(1, 0, "城区学校");
        Group school = new Group(1, 11, "第一中学");
        school.cameras.add(new Object[]{a.puid, 0, "后厨"});
        school.cameras.add(new Object[]{a.puid, 1, "餐厅"});
        Group kinder = new Group(1, 12, "阳光幼儿园");
        kinder.cameras.add(new Object[]{b.puid, 0, "厨房"});
        schools.nodes.add(school);
        schools.nodes.add(kinder);
        Group food = new Group(2, 0, "城区餐饮");
        Group rest = new Group(2, 21, "好味餐馆");
        rest.cameras.add(new Object[]{c.puid, 0, "操作间"});
        Group demo = new Group(2, 22, "演示单位");
        demo.cameras.add(new Object[]{d.puid, 0, "演示摄像头"});
        food.nodes.add(rest);
        food.nodes.add(demo);
        mGroups.add(schools);
        mGroups.add(food);

        long now = System.currentTimeMillis() / 1000;
        for (Unit u : mUnits.values()) {
            for (Res r : u.res) {
                if (!"IV".equals(r.type)) continue;
                mFiles.add(new RecordFile(u.puid, r.idx, "rec_" + r.idx + "_1.mp4", now - 7200, now - 6600, false));
                mFiles.add(new RecordFile(u.puid, r.idx, "rec_" + r.idx + "_2.mp4", now - 3600, now - 3000, false));
                mFiles.add(new RecordFile(u.puid, r.idx, "css_" + r.idx + "_1.mp4", now - 5400, now - 4800, true));
                mFiles.add(new RecordFile(u.puid, r.idx, "old_" + r.idx + ".mp4", now - 3 * 86400, now - 3 * 86400 + 600, false));
            }
        }
    }

    private Unit unit(String puid, String name, boolean online, double lat, double lng) {
        Unit u = new Unit(puid, name, online, lat, lng);
        mUnits.put(puid, u);
        return u;
    }

    /** The platform has no camera groups (any more). */
    public void removeGroups() {
        mGroups.clear();
    }

    public void addAccount(String user, String password) {
        mAccounts.put(user, md5(password));
    }

    public Unit unit(String puid) {
        return mUnits.get(puid);
    }

    public Stream stream(String token) {
        return mStreams.get(token);
    }

    public List<Stream> streams() {
        return new ArrayList<Stream>(mStreams.values());
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** a session for a user whose password hash matches, else null (refused) */
    synchronized Session login(String user, byte[] pwdHash) {
        byte[] want = mAccounts.get(user);
        if (want == null || pwdHash == null || !Arrays.equals(want, Arrays.copyOf(pwdHash, 16))) {
            return null;
        }
        Session s = new Session(user);
        mSessions.add(s);
        return s;
    }

    synchronized void logout(Session s) {
        mSessions.remove(s);
    }

    /** A unit goes on or off line; every session gets the event. */
    public void setOnline(String puid, boolean online) {
        Unit u = mUnits.get(puid);
        u.online = online;
        String ev = "<M Type=\"Event\"><E ID=\"" + (online ? "E_PU_Online" : "E_PU_Offline") + "\" Time=\""
                + System.currentTimeMillis() / 1000 + "\" Level=\"Notify\"><Src Type=\"201\" ID=\"" + puid
                + "\"><Res Type=\"ST\" Idx=\"0\" Name=\"" + u.name + "\"/></Src></E></M>";
        synchronized (this) {
            for (Session s : mSessions) {
                s.notifies.add(ev);
            }
        }
    }

    // ------------------------------------------------------------------ requests

    /** The reply to a request (null for a command that has none). */
    String handle(Session s, byte dstType, String dstID, String xml) {
        try {
            Element m = parse(xml);
            Element c = first(m);
            if ("CusReq".equals(m.getAttribute("Type"))) {
                return custom(c);
            }
            Element res = first(c);
            Element osets = next(c);
            Element ores = osets == null ? null : first(osets);
            return common(dstType, dstID, c, res, ores);
        } catch (Exception e) {
            throw new IllegalStateException("bad request: " + xml, e);
        }
    }

    private String custom(Element c) throws Exception {
        String opt = c.getAttribute("OptID");
        Document d = newDoc();
        Element m = el(d, null, "M", "Type", "CusResp");
        Element out = el(d, m, "C", "Type", "C", "OptID", opt, "SPError", "0");
        if ("C_CAS_QueryDomainRoad".equals(opt)) {
            Element sets = el(d, out, "DomainRoadSets", "SystemName", SYSTEM_NAME, "SystemDescription", "演示");
            el(d, sets, "DomainRoad", "Name", "城区", "ID", "1");
        } else if ("C_CAS_QueryPUIDSets".equals(opt)) {
            Element q = first(c);
            int off = Integer.parseInt(q.getAttribute("Offset"));
            int count = Integer.parseInt(q.getAttribute("Count"));
            Element sets = el(d, out, "PUIDSets");
            List<Unit> units = new ArrayList<Unit>(mUnits.values());
            for (int i = off; i < units.size() && i < off + count; i++) {
                Unit u = units.get(i);
                Element p = el(d, sets, "PUID", "Name", u.name, "Description", u.name, "Enable", "1",
                        "OnlineFlag", u.online ? "1" : "0", "Model", "DVR", "Type", "ENC", "ProducerID", "1",
                        "Latitude", u.lat, "Longitude", u.lng);
                p.setTextContent(u.puid);
            }
        } else if ("C_CAS_QueryPUIDRes".equals(opt)) {
            for (Element p = first(c); p != null; p = next(p)) {
                Unit u = mUnits.get(p.getTextContent());
                if (u == null) continue;
                Element pe = el(d, out, "PU", "PUID", u.puid, "OnlineFlag", u.online ? "1" : "0");
                for (Res r : u.res) {
                    el(d, pe, "Res", "Type", r.type, "Idx", r.idx, "Name", r.name, "Description", r.name,
                            "Enable", "1", "Usable", "1");
                }
            }
        } else if ("C_CAS_QueryOnePU".equals(opt)) {
            Unit u = mUnits.get(first(c).getTextContent());
            if (u == null) {
                out.setAttribute("SPError", String.valueOf(ERR_NO_RES));
            } else {
                Element pe = el(d, out, "PU", "PUID", u.puid, "OnlineFlag", u.online ? "1" : "0",
                        "Latitude", u.lat, "Longitude", u.lng, "Type", "ENC");
                el(d, pe, "Res", "Type", "ST", "Idx", 0, "Name", u.name, "Description", u.name, "Enable", "1");
            }
        } else if ("C_CAS_QueryPUGroupInfo".equals(opt)) {
            for (Group g : mGroups) {
                el(d, out, "PUGroup", "Name", g.name, "Index", g.index, "RefreshInterval", "60", "RefreshTime", "0");
            }
        } else if ("C_CAS_QueryPUGroupNode".equals(opt) || "C_CAS_QueryPUGroupResource".equals(opt)) {
            Element q = first(c);
            Group g = group(Integer.parseInt(q.getAttribute("Index")), Integer.parseInt(q.getAttribute("NodeIndex")));
            if (g == null) {
                out.setAttribute("SPError", String.valueOf(ERR_NO_RES));
            } else if ("C_CAS_QueryPUGroupNode".equals(opt)) {
                for (Group n : g.nodes) {
                    el(d, out, "Node", "Name", n.name, "Index", n.node);
                }
            } else {
                for (Object[] cam : g.cameras) {
                    el(d, out, "Res", "Name", cam[2], "PUID", cam[0], "Idx", cam[1], "Description", cam[2], "Enable", "1");
                }
            }
        } else {
            out.setAttribute("SPError", String.valueOf(ERR_UNKNOWN_OPT));
        }
        return str(d);
    }

    private Group group(int index, int node) {
        for (Group g : mGroups) {
            if (g.index != index) continue;
            if (node == 0) return g;
            for (Group n : g.nodes) {
                if (n.node == node) return n;
            }
        }
        return null;
    }

    private String common(byte dstType, String dstID, Element c, Element res, Element ores) throws Exception {
        String opt = res.getAttribute("OptID");
        String type = res.getAttribute("Type");
        int idx = Integer.parseInt(res.getAttribute("Idx"));
        Element param = first(res);
        // the unit addressed: the PU itself (route 201) or the one named in OSets
        String puid = dstType == (byte) -55 ? dstID : (ores == null ? null : ores.getAttribute("OID"));
        Unit u = puid == null ? null : mUnits.get(puid);

        Document d = newDoc();
        Element m = el(d, null, "M", "Type", "ComResp");
        Element oc = el(d, m, "C", "Type", c.getAttribute("Type"), "SPError", "0");
        Element or = el(d, oc, "Res", "Type", type, "Idx", idx, "OptID", opt, "Error", "0");

        if (opt.startsWith("C_PTZ_") || "C_IV_StartKeyFrame".equals(opt)) {
            log.add(puid + "/" + type + "/" + idx + " " + opt);
            return null;
        }
        if (puid != null && u == null) {
            return error(d, or, ERR_NO_RES);
        }
        if (u != null && !u.online) {
            return error(d, or, ERR_OFFLINE);
        }
        if ("C_SCHEDULER_StartStream".equals(opt) || "C_RES_StartStream_PullMode".equals(opt)) {
            String rt = ores != null ? ores.getAttribute("Type") : type;
            int ri = ores != null ? Integer.parseInt(ores.getAttribute("Idx")) : idx;
            if (u.find(rt, ri) == null) {
                return error(d, or, ERR_NO_RES);
            }
            Stream st = open("GPS".equals(rt) ? "gps" : "live", puid, ri);
            el(d, or, "Param", "IP", host, "Port", port, "Token", st.token);
        } else if ("C_SCHEDULER_StartTalk".equals(opt) || "C_OA_StartTalk_PullMode".equals(opt)
                || "C_SCHEDULER_StartCall".equals(opt) || "C_OA_StartCall_PullMode".equals(opt)) {
            Stream st = open("talk", puid, ores != null ? Integer.parseInt(ores.getAttribute("Idx")) : idx);
            el(d, or, "Param", "IP", host, "Port", port, "Token", st.token);
        } else if ("F_OA_Decoder".equals(opt)) {
            el(d, or, "Param", "Value", "ADPCM");
            Element its = el(d, el(d, or, "Attr"), "its");
            el(d, its, "it").setTextContent("ADPCM");
            el(d, its, "it").setTextContent("G711A");
        } else if ("C_SG_QueryRecordFiles".equals(opt)) {
            int cam = Integer.parseInt(param.getAttribute("Idx"));
            long b = Long.parseLong(param.getAttribute("Begin")), e = Long.parseLong(param.getAttribute("End"));
            Element p = el(d, or, "Param");
            for (RecordFile f : files(puid, cam, b, e, false)) {
                Element fe = el(d, p, "File", "Name", f.name, "Path", f.path, "Size", f.size, "Begin", f.begin, "End", f.end);
                el(d, fe, "Reason").setTextContent("Schedule");
            }
        } else if ("C_CSS_QueryStorageFiles".equals(opt)) {
            long b = Long.parseLong(param.getAttribute("Begin")), e = Long.parseLong(param.getAttribute("End"));
            Element p = el(d, or, "Param");
            for (RecordFile f : files(puid, Integer.parseInt(ores.getAttribute("Idx")), b, e, true)) {
                el(d, p, "File", "Name", f.name, "Path", f.path, "Size", f.size, "Begin", f.begin, "End", f.end,
                        "Reason", "Schedule", "PUID", f.puid, "ResIdx", f.idx, "ID", f.id);
            }
        } else if ("C_SCHEDULER_RequestTokenPair".equals(opt)) {
            Stream st = open("vod", null, 0);
            el(d, or, "Param", "IP", host, "Port", port, "Token1", "in" + st.token, "Token2", st.token);
        } else if ("C_CSS_VODFile".equals(opt)) {
            String token = param.getAttribute("Token").substring(2);
            RecordFile f = fileById(param.getAttribute("ID"));
            Stream st = mStreams.get(token);
            if (f == null || st == null) {
                return error(d, or, ERR_NO_RES);
            }
            st.framesLeft = 100;
            st.lastFrameMillis = f.begin * 1000;
            el(d, or, "Param", "ID", f.id);
        } else if ("C_SG_VODFile_PullMode".equals(opt) || "C_SCHEDULER_OpenChannel".equals(opt)) {
            Element p = "C_SCHEDULER_OpenChannel".equals(opt) ? first(ores) : param;
            RecordFile f = fileByPath(puid, p.getAttribute("Name"));
            if (f == null) {
                return error(d, or, ERR_NO_RES);
            }
            Stream st = open("vod", puid, f.idx);
            st.framesLeft = 100;
            st.lastFrameMillis = f.begin * 1000;
            el(d, or, "Param", "IP", host, "Port", port, "Token", st.token);
        } else {
            return error(d, or, ERR_UNKNOWN_OPT);
        }
        return str(d);
    }

    private String error(Document d, Element res, int code) throws Exception {
        res.setAttribute("Error", String.valueOf(code));
        return str(d);
    }

    private List<RecordFile> files(String puid, int idx, long begin, long end, boolean cloud) {
        List<RecordFile> out = new ArrayList<RecordFile>();
        for (RecordFile f : mFiles) {
            if (f.puid.equals(puid) && f.idx == idx && f.cloud == cloud && f.end > begin && f.begin < end) {
                out.add(f);
            }
        }
        return out;
    }

    private RecordFile fileById(String id) {
        for (RecordFile f : mFiles) {
            if (f.cloud && f.id.equals(id)) return f;
        }
        return null;
    }

    private RecordFile fileByPath(String puid, String pathName) {
        for (RecordFile f : mFiles) {
            if (!f.cloud && f.puid.equals(puid) && (f.path + f.name).equals(pathName)) return f;
        }
        return null;
    }

    private Stream open(String kind, String puid, int idx) {
        Stream st = new Stream(kind, puid, idx);
        mStreams.put(st.token, st);
        return st;
    }

    void close(Stream st) {
        mStreams.remove(st.token);
    }

    // ------------------------------------------------------------------ frames

    /**
     * The next frame of a data channel, or null when none is due yet; an empty array marks the
     * end of a record file. info gets {type, key flag, frame number}. A record file's frames come
     * as fast as the client reads them, stamped with the file's own time 40 ms apart (the player
     * paces them), so its end arrives while the player still has frames to show.
     */
    byte[] nextFrame(Stream st, int[] info) {
        long now = System.currentTimeMillis();
        boolean gps = "gps".equals(st.kind), vod = "vod".equals(st.kind);
        if ("talk".equals(st.kind) || !vod && now - st.lastFrameMillis < (gps ? 1000 : 40)) {
            return null;
        }
        if (st.framesLeft == 0) {
            return new byte[0];
        }
        if (st.framesLeft > 0) {
            st.framesLeft--;
        }
        st.lastFrameMillis = vod ? st.lastFrameMillis + 40 : now;
        int no = st.frameNo++;
        byte[] f = gps ? gpsFrame(st, now) : videoFrame(no % 25 == 0, st.lastFrameMillis);
        info[0] = gps ? 4 : 1;
        info[1] = gps || no % 25 == 0 ? 1 : 0;
        info[2] = no;
        st.bytes += f.length;
        return f;
    }

    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28, 0x0f, 0x64};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    static byte[] videoFrame(boolean key, long millis) {
        int payload = key ? SPS.length + PPS.length + 5 + 64 : 5 + 32;
        ByteBuffer b = ByteBuffer.allocate(40 + payload).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) (millis / 1000)).putInt((int) millis).put((byte) (key ? 1 : 0)).put((byte) 0).putShort((short) 0);
        b.putShort((short) 640).putShort((short) 480).putShort((short) 1).put((byte) 25).put((byte) 0);
        b.putInt(0).putInt(0).put((byte) 4).put((byte) 0);
        b.position(40);
        if (key) {
            b.put(SPS).put(PPS);
        }
        b.put(new byte[]{0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)});
        return b.array();
    }

    private byte[] gpsFrame(Stream st, long millis) {
        Unit u = mUnits.get(st.puid);
        ByteBuffer b = ByteBuffer.allocate(12 + 27).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt((int) (millis / 1000)).putInt((int) millis).put((byte) 1).put((byte) 0).putShort((short) 0);
        b.putInt((int) (millis / 1000));
        b.putInt((int) Math.round(u.lng * 1e7)).putInt((int) Math.round(u.lat * 1e7));
        b.putShort((short) 9000).putShort((short) 1500).putShort((short) 12).putShort((short) 1);
        b.put((byte) 0).putShort((short) 6000).putShort((short) 0);
        return b.array();
    }

    // ------------------------------------------------------------------ XML

    private static Document newDoc() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private static Element el(Document d, Element parent, String tag, Object... attrs) {
        Element e = d.createElement(tag);
        if (parent == null) d.appendChild(e);
        else parent.appendChild(e);
        for (int i = 0; i + 1 < attrs.length; i += 2) {
            e.setAttribute(String.valueOf(attrs[i]), String.valueOf(attrs[i + 1]));
        }
        return e;
    }

    private static Element first(Element e) {
        Node n = e.getFirstChild();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static Element next(Element e) {
        Node n = e.getNextSibling();
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element) n;
    }

    private static String str(Document d) throws Exception {
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }
}
