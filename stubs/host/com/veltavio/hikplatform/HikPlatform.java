// Stand-in for the Hikvision iVMS platform (its /msp/mobile web service and MAG gateway) that VMSNetSDK calls: in-memory, HTTP on loopback.
package com.veltavio.hikplatform;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Users log in with the MD5 of their password and get a session; the resource tree is a control
 * centre, a region and its cameras; each camera records the same windows every day, and a record
 * query answers the windows that meet the asked span. Times are local, as the SDK writes them.
 */
public class HikPlatform {

    public static final String USER = "admin";
    public static final String PASSWORD = "Hik12345";

    private static final int OK = 200;

    static class Node {
        String id, name, parentId, sysCode, capability;
        int type, online;
    }

    static class Camera {
        Node node;
        String deviceId, recordPos, guid, gbSysCode;
        int channelNo, cascade;
        /** minutes of the day: start, end, record type */
        List<int[]> windows = new ArrayList<int[]>();
    }

    static class Device {
        String id, name, ip, user, password, capability, indexCode;
        int type, port, digitTalk;
    }

    private final Map<String, String> users = new HashMap<String, String>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final Set<String> tokens = new HashSet<String>();
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
    private final Map<String, Device> devices = new HashMap<String, Device>();
    /** camera sysCode + ":" + preset index */
    private final Set<String> presets = new HashSet<String>();
    private HttpServer server;

    public HikPlatform() {
        users.put(USER, md5(PASSWORD));
        node("1", "监控中心", 1, null, null, null);
        node("2", "食堂区域", 2, "1", null, null);
        node("3", "仓库区域", 2, "1", null, null);
        camera(node("101", "后厨1号", 3, "2", "33010100001310000101", "0,1,2"), "d1", 1, 0, "08:00-09:30:1", "11:00-13:00:1", "17:00-17:20:2");
        camera(node("102", "售卖窗口", 3, "2", "33010100001310000102", "0,1"), "d1", 2, 0, "07:00-20:00:1");
        camera(node("103", "冷库", 3, "3", "33010100001310000103", "0,1,2"), "d2", 1, 1, "00:00-06:00:1", "06:00-12:00:1");
        device("d1", "食堂NVR", "admin", "nvr12345", "1", 1);
        device("d2", "仓库NVR", "admin", "NULLnull", "0", 0);
    }

    private Node node(String id, String name, int type, String parentId, String sysCode, String capability) {
        Node n = new Node();
        n.id = id;
        n.name = name;
        n.type = type;
        n.parentId = parentId;
        n.sysCode = sysCode == null ? "3301010000200000000" + id : sysCode;
        n.capability = capability;
        n.online = 1;
        nodes.put(id, n);
        return n;
    }

    private void camera(Node n, String deviceId, int channel, int cascade, String... windows) {
        Camera c = new Camera();
        c.node = n;
        c.deviceId = deviceId;
        c.channelNo = channel;
        c.cascade = cascade;
        c.recordPos = "1,2";
        c.guid = UUID.nameUUIDFromBytes(n.sysCode.getBytes(StandardCharsets.UTF_8)).toString();
        c.gbSysCode = "GB" + n.sysCode;
        for (String w : windows) {
            String[] p = w.split("[-:]");
            c.windows.add(new int[]{Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]),
                    Integer.parseInt(p[2]) * 60 + Integer.parseInt(p[3]), Integer.parseInt(p[4])});
        }
        cameras.put(n.id, c);
    }

    private void device(String id, String name, String user, String password, String capability, int talk) {
        Device d = new Device();
        d.id = id;
        d.name = name;
        d.ip = InetAddress.getLoopbackAddress().getHostAddress();
        d.port = 8000;
        d.type = 1;
        d.user = user;
        d.password = password;
        d.capability = capability;
        d.indexCode = "dev" + id;
        d.digitTalk = talk;
        devices.put(id, d);
    }

    /** Starts on a free loopback port and returns the login address, http://127.0.0.1:port. */
    public String start() throws IOException {
        // The server binds a free port on loopback, and its one context serves both the
        // /msp/mobile web service and the /mag paths. Login therefore names this same host and
        // port as both the MAG HTTP and stream address. Nothing here serves video on that stream
        // port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://" + host() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String host() {
        return server.getAddress().getAddress().getHostAddress();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] raw = readAll(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()) && !path.startsWith("/mag/")) {
            q.putAll(form(body));
        }
        String reply;
        int http = 200;
        try {
            synchronized (this) {
                reply = answer(path, q, body);
            }
        } catch (Exception e) {
            reply = status(400, null);
        }
        if (reply == null) {
            http = 404;
            reply = "no such path: " + path;
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") ? "application/json; charset=utf-8" : "text/xml; charset=utf-8");
        ex.sendResponseHeaders(http, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String answer(String path, Map<String, String> q, String body) throws Exception {
        switch (path) {
            case "/msp/mobile/login":
                return login(q);
            case "/mag/queryVrmRecording":
                return queryRecords(false, body);
            case "/mag/queryNcgRecording":
                return queryRecords(true, body);
            case "/mag/ptz":
                return ptz(false, body);
            case "/mag/ncgPtz":
                return ptz(true, body);
            case "/msp/mobile/mag/queryVrmRecording":
                return queryRecords(false, q.get("param"));
            case "/msp/mobile/mag/queryNcgRecording":
                return queryRecords(true, q.get("param"));
            default:
                break;
        }
        String user = sessions.get(q.get("sessionID"));
        if (path.equals("/msp/mobile/getAuthToken")) {
            if (user == null) {
                return "{\"status\":401}";
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return "{\"status\":200,\"params\":{\"token\":\"" + token + "\"}}";
        }
        if (!path.startsWith("/msp/mobile/")) {
            return null;
        }
        if (user == null) {
            return status(401, null);
        }
        switch (path) {
            case "/msp/mobile/logout":
                sessions.remove(q.get("sessionID"));
                return status(OK, null);
            case "/msp/mobile/getRootNodeBySyscode":
                return nodes(null, 0, q);
            case "/msp/mobile/getResourceFromRegion":
                return nodes(q.get("pId"), Integer.parseInt(q.get("parentNodeType")), q);
            case "/msp/mobile/getCameraInfo":
                return cameraInfo(cameras.get(q.get("cameraID")));
            case "/msp/mobile/getDeviceInfo":
                return deviceInfo(devices.get(q.get("deviceID")));
            case "/msp/mobile/mag/ptz":
                return ptz(false, q.get("param"));
            case "/msp/mobile/mag/ncgPtz":
                return ptz(true, q.get("param"));
            default:
                return null;
        }
    }

    private String login(Map<String, String> q) {
        String user = q.get("username");
        String pwd = users.get(user);
        if (pwd == null || !pwd.equals(q.get("password"))) {
            return status(401, null);
        }
        String session = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        sessions.put(session, user);
        int port = server.getAddress().getPort();
        String params = tag("SessionID", session) + tag("UserID", user) + tag("LifeTime", "3600")
                + "<MAG>" + tag("MAGAddr", host()) + tag("MAGHttpSerPort", "" + port)
                + tag("MAGStreamSerPort", "" + port) + "</MAG>" + tag("Version", "V2.6.0");
        return status(OK, params);
    }

    /** The children of parentId (the root control centres when null), one page of them. */
    private String nodes(String parentId, int parentType, Map<String, String> q) {
        if (parentId != null) {
            Node parent = nodes.get(parentId);
            if (parent == null || parent.type != parentType) {
                return status(404, null);
            }
        } else if (!"1".equals(q.get("sysType"))) {
            return status(OK, "");
        }
        List<Node> children = new ArrayList<Node>();
        for (Node n : nodes.values()) {
            if (parentId == null ? n.parentId == null : parentId.equals(n.parentId)) {
                children.add(n);
            }
        }
        int page = Math.max(1, Integer.parseInt(q.get("curPage")));
        int size = Math.max(1, Integer.parseInt(q.get("numPerPage")));
        StringBuilder sb = new StringBuilder();
        for (int i = (page - 1) * size; i < Math.min(children.size(), page * size); i++) {
            Node n = children.get(i);
            sb.append("<Node>").append(tag("ID", n.id)).append(tag("Name", n.name))
                    .append(tag("NodeType", "" + n.type)).append(tag("ParentID", n.parentId))
                    .append(tag("SysCode", n.sysCode)).append(tag("IsOnline", "" + n.online))
                    .append(tag("UserCapability", n.capability)).append("</Node>");
        }
        return status(OK, sb.toString());
    }

    private String cameraInfo(Camera c) {
        if (c == null) {
            return status(404, null);
        }
        Node n = c.node;
        return status(OK, tag("ID", n.id) + tag("Name", n.name) + tag("DeviceID", c.deviceId)
                + tag("ChannelNo", "" + c.channelNo) + tag("Type", "1") + tag("IsOnline", "" + n.online)
                + tag("UserCapability", n.capability) + tag("RecordPos", c.recordPos) + tag("Guid", c.guid)
                + tag("SysCode", n.sysCode) + tag("CascadeFlag", "" + c.cascade) + tag("GbSysCode", c.gbSysCode));
    }

    private String deviceInfo(Device d) {
        if (d == null) {
            return status(404, null);
        }
        return status(OK, tag("DeviceID", d.id) + tag("DeviceName", d.name) + tag("DeviceType", "" + d.type)
                + tag("DevicePort", "" + d.port) + tag("DeviceIP", d.ip) + tag("UserName", d.user)
                + tag("Password", d.password) + tag("UserCapability", d.capability) + tag("IndexCode", d.indexCode)
                + tag("DigitVoiceChannelNum", "" + d.digitTalk) + tag("AnalogVoiceChannelNum", "0"));
    }

    /**
     * A MAG command {"cmd":n,"xml":"&lt;QueryCondition&gt;..."}: VRM (cmd 13) by camera code and
     * storage type, NCG (cmd 10, cascaded cameras) by GB code with FromIndex..ToIndex paging.
     */
    private String queryRecords(boolean ncg, String packet) throws Exception {
        JsonObject cmd = JsonParser.parseString(packet).getAsJsonObject();
        if (cmd.get("cmd").getAsInt() != (ncg ? 10 : 13)) {
            return magParams("<BComplete>0</BComplete>");
        }
        Document doc = xml(cmd.get("xml").getAsString());
        Camera cam = null;
        String code = text(doc, ncg ? "CameraIndexcode" : "cameraindexcode");
        for (Camera c : cameras.values()) {
            if (code.equals(ncg ? c.gbSysCode : c.node.sysCode) && c.cascade == (ncg ? 1 : 0)) {
                cam = c;
            }
        }
        long begin;
        long end;
        int storage = ncg ? 0 : Integer.parseInt(text(doc, "StorageType"));
        if (ncg) {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
            begin = f.parse(text(doc, "BeginTime")).getTime();
            end = f.parse(text(doc, "EndTime")).getTime();
        } else if (storage == 3) {
            begin = Long.parseLong(text(doc, "BeginTime")) * 1000;
            end = Long.parseLong(text(doc, "EndTime")) * 1000;
        } else {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            begin = f.parse(text(doc, "BeginTime")).getTime();
            end = f.parse(text(doc, "EndTime")).getTime();
        }
        if (cam == null || end <= begin || (!ncg && !("," + cam.recordPos + ",").contains("," + (storage + 1) + ","))) {
            return magParams("<BComplete>0</BComplete>");
        }
        // Segments come from the fixed daily windows set in the constructor, so any day, past or
        // future, answers the same recordings. A real platform answers only from recordings that
        // were actually stored.
        List<long[]> segments = segments(cam, begin, end);
        StringBuilder sb = new StringBuilder("<BComplete>1</BComplete>");
        if (ncg) {
            int from = Integer.parseInt(text(doc, "FromIndex"));
            int to = Integer.parseInt(text(doc, "ToIndex"));
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
            sb.append("<Messages>");
            for (int i = from - 1; i < Math.min(to, segments.size()); i++) {
                long[] s = segments.get(i);
                sb.append("<Message><Pack><File><FileInfolist><Item>").append(tag("BeginTime", f.format(new Date(s[0]))))
                        .append(tag("EndTime", f.format(new Date(s[1])))).append(tag("RecordType", "" + s[2]))
                        .append("</Item></FileInfolist></File></Pack></Message>");
            }
            sb.append("</Messages>");
        } else {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            sb.append("<QueryResult>").append(tag("SegmentListPlayUrl", "vod/" + cam.node.sysCode + "/" + storage)).append("<SegmentList>");
            for (long[] s : segments) {
                sb.append("<RecordSegment>").append(tag("BeginTime", f.format(new Date(s[0]))))
                        .append(tag("EndTime", f.format(new Date(s[1])))).append(tag("RecordType", "" + s[2]))
                        .append("</RecordSegment>");
            }
            sb.append("</SegmentList></QueryResult>");
        }
        return magParams(sb.toString());
    }

    /** The camera's daily windows that meet [begin, end), cut to it: {begin ms, end ms, type}. */
    private List<long[]> segments(Camera cam, long begin, long end) {
        List<long[]> out = new ArrayList<long[]>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(begin);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        while (day.getTimeInMillis() < end) {
            for (int[] w : cam.windows) {
                long s = day.getTimeInMillis() + w[0] * 60000L;
                long e = day.getTimeInMillis() + w[1] * 60000L;
                if (s < end && e > begin) {
                    out.add(new long[]{Math.max(s, begin), Math.min(e, end), w[2]});
                }
            }
            day.add(Calendar.DATE, 1);
        }
        return out;
    }

    /**
     * PTZ (cmd 1): START/STOP of a known command; presets (cmd 2): set (8), clear (9) and go to
     * (39) a preset that was set.
     */
    private String ptz(boolean preset, String packet) throws Exception {
        JsonObject cmd = JsonParser.parseString(packet).getAsJsonObject();
        Document doc = xml(cmd.get("xml").getAsString());
        Camera cam = null;
        for (Camera c : cameras.values()) {
            if (c.node.sysCode.equals(text(doc, "CameraIndexCode"))) {
                cam = c;
            }
        }
        String action = text(doc, "Action");
        int command = Integer.parseInt(text(doc, "Command"));
        if (cam == null || cmd.get("cmd").getAsInt() != (preset ? 2 : 1)
                || !("START".equals(action) || "STOP".equals(action))) {
            return status(400, null);
        }
        // A PTZ command is only checked against the known command numbers and answered. No camera
        // is ever moved.
        if (!preset) {
            boolean known = (command >= 11 && command <= 16) || (command >= 21 && command <= 24) || command == 29;
            return status(known ? OK : 400, null);
        }
        String key = cam.node.sysCode + ":" + text(doc, "PresetIndex");
        if (Integer.parseInt(text(doc, "PresetIndex")) <= 0) {
            return status(400, null);
        }
        switch (command) {
            case 8:
                // A preset is kept only as the camera sysCode plus index in an in-memory set, with
                // no position behind it. A later go-to (39) succeeds only while that key is
                // present, and every preset is lost with this object.
                presets.add(key);
                return status(OK, null);
            case 9:
                return status(presets.remove(key) ? OK : 404, null);
            case 39:
                return status(presets.contains(key) ? OK : 404, null);
            default:
                return status(400, null);
        }
    }

    private static String status(int status, String params) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Status>" + status + "</Status>"
                + (params == null ? "" : "<Params>" + params + "</Params>") + "</Response>";
    }

    private static String magParams(String params) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><Params>" + params + "</Params></Response>";
    }

    private static String tag(String name, String value) {
        if (value == null) {
            return "";
        }
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static Document xml(String s) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Document doc, String name) {
        NodeList list = doc.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
