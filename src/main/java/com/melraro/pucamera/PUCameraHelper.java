/*
 * Copies one user's camera-group tree from the platform into two SQLite tables and answers tree
 * and count queries from that copy. queryAndCache fetches the groups, nodes, cameras and each
 * camera's unit over the network. It then drops the user's old tree and writes the new one under a
 * synthetic root, all in one transaction. Every reader rebuilds an in-memory Tree with load and
 * walks it. PUCameraEventReceiver updates the online column between syncs. The instance lock
 * serializes load, setOnline and the write phase of a sync, while the network phase runs without
 * the lock.
 */
package com.melraro.pucamera;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.melraro.channel.MC;
import com.melraro.client.InputVideo;
import com.melraro.client.MCHelper;
import com.melraro.client.PeerUnit;
import com.melraro.client.TSEvent;
import com.melraro.client.TSNode;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

/**
 * A local cache (SQLite, com.melraro.pucamera_db) of the platform's camera groups for one user:
 * the groups and their nodes (pu_group) and the cameras in them (pu_camera), with each camera's
 * online state and position. queryAndCache refreshes it from the platform; the statistics count
 * the nodes (units) and cameras under a group, and sort units into categories by their names.
 */
public class PUCameraHelper {

    public static final String DB_NAME = "com.melraro.pucamera_db";

    /**
     * Polled between network queries during a sync; returning true makes the sync throw
     * InterruptedException, and the cache is left untouched.
     */
    public interface Cancelable {
        boolean isCancelled();
    }

    /**
     * Keeps the cache's online states in step with the E_PU_Online / E_PU_Offline events
     * (extra "extra_event", a TSEvent) and tells onCacheChanged; with notifyAlways false only
     * when a cached camera changed.
     */
    public abstract static class PUCameraEventReceiver extends BroadcastReceiver {
        private final PUCameraHelper mHelper;
        private final boolean mNotifyAlways;

        public PUCameraEventReceiver(PUCameraHelper helper, boolean notifyAlways) {
            mHelper = helper;
            mNotifyAlways = notifyAlways;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the event is ignored, with no callback even when notifyAlways is
            // set.
            TSEvent event = (TSEvent) intent.getSerializableExtra("extra_event");
            if (event == null) {
                return;
            }
            // Any action other than E_PU_Online is treated as the unit going offline.
            boolean online = "E_PU_Online".equals(intent.getAction());
            // setOnline changes only rows whose state differs, so a repeated event for the same
            // unit returns 0 and, when notifyAlways is false, skips the callback.
            int changed = mHelper.setOnline(event.mSrc.mSrcID, online);
            if (changed > 0 || mNotifyAlways) {
                onCacheChanged();
            }
        }

        public abstract void onCacheChanged();
    }

    private static class DB extends SQLiteOpenHelper {
        DB(Context context) {
            // Version 2: a fresh install gets both tables from onCreate, with group_index already
            // in pu_group.
            super(context, DB_NAME, null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PUGroup.createTable(db);
            PUCamera.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the version-1 schema lacked group_index; adding the column keeps existing rows,
            // whose index stays null until the next sync rewrites them.
            db.execSQL("ALTER TABLE " + PUGroup.TABLE_NAME + " ADD COLUMN " + PUGroup.COL_INDEX + " VARCHAR(48)");
        }
    }

    /**
     * The keyword lists are tried in the order school, restaurant, company, and a name matches a
     * keyword by substring.
     */
    private static final String[] SCHOOL = {"学校", "幼儿园", "小学", "中学", "大学", "学院"};
    private static final String[] RESTAURANT = {"餐", "饭", "食堂", "酒店", "酒楼", "小吃"};
    private static final String[] COMPANY = {"公司", "企业", "厂", "单位"};

    private final SQLiteOpenHelper mDB;
    private final String mUser;

    public PUCameraHelper(Context context, String userName) {
        mDB = new DB(context.getApplicationContext());
        mUser = userName;
    }

    /**
     * One pu_group row: idx is its _ID and parent is its parent's _ID (-1 for the root).
     */
    private static class Row {
        int idx;
        int parent;
        String name;
    }

    /**
     * A cached camera: parent is the _ID of the group row holding it, and map is the item handed
     * to callers.
     */
    private static class Cam {
        int parent;
        boolean online;
        Map<String, Object> map;
    }

    /** this user's rows: groups by idx (in insert order) and cameras */
    private static class Tree {
        /**
         * The root is kept out of groups, so groups holds only the rows below it.
         */
        Row root;
        final Map<Integer, Row> groups = new LinkedHashMap<Integer, Row>();
        final List<Cam> cams = new ArrayList<Cam>();

        /**
         * Scans every group on each call, so descendants costs about the square of the group
         * count.
         */
        List<Row> childGroups(int idx) {
            List<Row> out = new ArrayList<Row>();
            for (Row r : groups.values()) {
                if (r.parent == idx) {
                    out.add(r);
                }
            }
            return out;
        }

        /** the groups under idx, at every level */
        List<Row> descendants(int idx) {
            // Depth-first preorder, each child followed by its whole subtree: for A(B(C)) and D
            // the result is A, B, C, D. The idx itself is not included.
            List<Row> out = new ArrayList<Row>();
            for (Row r : childGroups(idx)) {
                out.add(r);
                out.addAll(descendants(r.idx));
            }
            return out;
        }

        /**
         * Returns only the cameras directly in that group, not those in its subgroups.
         */
        List<Cam> camsIn(int idx) {
            List<Cam> out = new ArrayList<Cam>();
            for (Cam c : cams) {
                if (c.parent == idx) {
                    out.add(c);
                }
            }
            return out;
        }
    }

    /**
     * Reads the rows again on every call, so each query sees the latest sync and online changes.
     * If several rows of this user have parent -1, the one with the highest _ID wins, because rows
     * come in _ID order.
     */
    private synchronized Tree load() {
        Tree t = new Tree();
        SQLiteDatabase db = mDB.getReadableDatabase();
        Cursor c = db.query(PUGroup.TABLE_NAME, null, PUGroup.COL_USER + "=?", new String[]{mUser},
                null, null, PUGroup._ID);
        try {
            while (c.moveToNext()) {
                Row r = new Row();
                r.idx = c.getInt(c.getColumnIndex(PUGroup._ID));
                r.parent = c.getInt(c.getColumnIndex(PUGroup.COL_PARENT_NODE_ID));
                r.name = c.getString(c.getColumnIndex(PUGroup.COL_NAME));
                if (r.parent == -1) {
                    t.root = r;
                } else {
                    t.groups.put(r.idx, r);
                }
            }
        } finally {
            c.close();
        }
        if (t.root == null) {
            return t;
        }
        // Cameras are selected by the root id they carry in COL_GROUP_ID, so one query gets every
        // camera of this user's tree.
        c = db.query(PUCamera.TABLE_NAME, null, PUCamera.COL_GROUP_ID + "=?",
                new String[]{String.valueOf(t.root.idx)}, null, null, PUCamera._ID);
        try {
            while (c.moveToNext()) {
                Cam cam = new Cam();
                cam.parent = c.getInt(c.getColumnIndex(PUCamera.COL_PARENT_NODE_ID));
                // Stored as 1 or 0 by both store and setOnline.
                cam.online = c.getInt(c.getColumnIndex(PUCamera.COL_ONLINE)) == 1;
                Map<String, Object> m = new HashMap<String, Object>();
                // Type 1 marks a camera in the mixed lists from getSubItem, where group entries
                // use type 0.
                m.put("type", 1);
                m.put("name", c.getString(c.getColumnIndex(PUCamera.COL_CAMERA_NAME)));
                m.put("idx", c.getInt(c.getColumnIndex(PUCamera._ID)));
                m.put("puid", c.getString(c.getColumnIndex(PUCamera.COL_CAMERA_PUID)));
                m.put("camera_idx", c.getInt(c.getColumnIndex(PUCamera.COL_CAMERA_IDX)));
                m.put("online", cam.online ? 1 : 0);
                m.put("lng", c.getDouble(c.getColumnIndex(PUCamera.COL_CAMERA_LNG)));
                m.put("lat", c.getDouble(c.getColumnIndex(PUCamera.COL_CAMERA_LAT)));
                cam.map = m;
                t.cams.add(cam);
            }
        } finally {
            c.close();
        }
        return t;
    }

    /** the root of this user's cache, null when nothing is cached yet */
    public PUGroup getRoot() {
        // idx is the root's _ID, which stays the same across syncs because queryAndCache maps the
        // root's null index to its old id.
        Row r = load().root;
        return r == null ? null : new PUGroup(r.idx, r.name);
    }

    /** the root's groups keyed by idx, with their unit and camera counts */
    public SparseArray<Map<String, Object>> getSubUnits(PUGroup parent) {
        // parent must not be null. The keys are child group ids, so iterating the SparseArray
        // follows ascending id, not insert order.
        Tree t = load();
        SparseArray<Map<String, Object>> out = new SparseArray<Map<String, Object>>();
        for (Row r : t.childGroups(parent.getIdx())) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("name", r.name);
            m.put("idx", r.idx);
            int nodes = 0, onlineNodes = 0, cams = 0, onlineCams = 0;
            List<Row> under = t.descendants(r.idx);
            for (Row n : under) {
                nodes++;
                // A node counts as online when at least one camera directly in it is online; the
                // break stops at the first one.
                for (Cam c : t.camsIn(n.idx)) {
                    if (c.online) {
                        onlineNodes++;
                        break;
                    }
                }
            }
            // r itself is added only for the camera counts, so cameras directly in r are counted
            // but r is not a node. Example: r holds 1 camera and has nodes N1 (2 cameras, 1
            // online) and N2 (1 offline camera), giving node_count 2, online_node_count 1,
            // camera_count 4 and online_camera_count 1.
            under.add(r);
            for (Row n : under) {
                for (Cam c : t.camsIn(n.idx)) {
                    cams++;
                    if (c.online) {
                        onlineCams++;
                    }
                }
            }
            m.put("node_count", nodes);
            m.put("online_node_count", onlineNodes);
            m.put("camera_count", cams);
            m.put("online_camera_count", onlineCams);
            out.put(r.idx, m);
        }
        return out;
    }

    /**
     * The first matching list wins, so a name holding both a school and a restaurant keyword is
     * "school". A null name or no match gives "other".
     */
    static String category(String name) {
        String n = name == null ? "" : name;
        for (String k : SCHOOL) {
            if (n.contains(k)) return "school";
        }
        for (String k : RESTAURANT) {
            if (n.contains(k)) return "restaurant";
        }
        for (String k : COMPANY) {
            if (n.contains(k)) return "company";
        }
        return "other";
    }

    /** the units (nodes) and cameras under a group by the units' category; never null */
    public Map<String, Object> getUnitCategoryStatistics(Integer idx) {
        Tree t = load();
        Map<String, Object> m = new HashMap<String, Object>();
        // All eight counters start at 0, so callers can read every key, even when idx is null or
        // has no groups below it.
        for (String k : new String[]{"school", "restaurant", "company", "other"}) {
            m.put(k + "_camera_count", 0);
            m.put(k + "_node_count", 0);
        }
        if (idx == null) {
            return m;
        }
        // Every group below idx at any depth counts as a unit, but idx itself does not; each unit
        // adds only the cameras directly inside it.
        for (Row n : t.descendants(idx)) {
            String k = category(n.name);
            m.put(k + "_node_count", (Integer) m.get(k + "_node_count") + 1);
            m.put(k + "_camera_count", (Integer) m.get(k + "_camera_count") + t.camsIn(n.idx).size());
        }
        return m;
    }

    /** idx and name of a cached group; 0 asks for the root; null if unknown */
    public Map<String, Object> getPUGroup(int groupIdx) {
        Tree t = load();
        // Both 0 and the root's own id select the root; with nothing cached, either gives null.
        Row r = groupIdx == 0 || (t.root != null && t.root.idx == groupIdx) ? t.root : t.groups.get(groupIdx);
        if (r == null) {
            return null;
        }
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("idx", r.idx);
        m.put("name", r.name);
        return m;
    }

    /** a group's child groups (type 0, with camera counts) then its cameras (type 1) */
    public List<Map<String, Object>> getSubItem(int idx) {
        Tree t = load();
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Row r : t.childGroups(idx)) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("type", 0);
            m.put("name", r.name);
            m.put("idx", r.idx);
            int cams = 0, online = 0;
            // The camera counts cover the child group and all its subgroups.
            List<Row> under = t.descendants(r.idx);
            under.add(r);
            for (Row n : under) {
                for (Cam c : t.camsIn(n.idx)) {
                    cams++;
                    if (c.online) online++;
                }
            }
            m.put("camera_count", cams);
            m.put("online_camera_count", online);
            out.add(m);
        }
        // Cameras directly in idx come after the groups, in _ID order; load builds these maps
        // again on each call.
        for (Cam c : t.camsIn(idx)) {
            out.add(c.map);
        }
        return out;
    }

    /**
     * Used by the event receiver. The COL_ONLINE <> filter leaves unchanged rows out, so the
     * return value is the number of cameras that actually changed. The puid is matched in every
     * user's cache, not only mUser's.
     */
    int setOnline(String puid, boolean online) {
        ContentValues v = new ContentValues();
        v.put(PUCamera.COL_ONLINE, online ? 1 : 0);
        synchronized (this) {
            // Runs under the same lock as load and the sync's write phase.
            return mDB.getWritableDatabase().update(PUCamera.TABLE_NAME, v,
                    PUCamera.COL_CAMERA_PUID + "=? AND " + PUCamera.COL_ONLINE + "<>?",
                    new String[]{puid, String.valueOf(online ? 1 : 0)});
        }
    }

    /**
     * A null Cancelable means the sync cannot be cancelled.
     */
    private static void check(Cancelable c) throws InterruptedException {
        if (c != null && c.isCancelled()) {
            throw new InterruptedException("cancelled");
        }
    }

    /**
     * Reads the platform's groups, their nodes and cameras, and each camera's unit (online state,
     * position), then replaces this user's cache with them (no groups: no root); a group keeps its
     * row id (by its platform index) from the cache it replaces. 0 on success,
     * else the platform's error; a cancel throws InterruptedException and leaves the old cache.
     */
    public int queryAndCache(MC mc, Cancelable cancelable)
            throws ParserConfigurationException, IOException, SAXException, InterruptedException {
        List<com.melraro.client.PUGroup> groups = new ArrayList<com.melraro.client.PUGroup>();
        // A failure here or in fetch returns the platform's code before anything is written, so
        // the old cache stays.
        int r = MCHelper.queryPUGroupInfo(mc, groups);
        if (r != MCHelper.E_OK) {
            return r;
        }
        for (com.melraro.client.PUGroup g : groups) {
            check(cancelable);
            r = fetch(mc, g, cancelable);
            if (r != MCHelper.E_OK) {
                return r;
            }
        }
        // Holds one PeerUnit per distinct puid. Units whose query fails are absent, and their
        // cameras are later stored offline at position 0,0.
        Map<String, PeerUnit> units = new HashMap<String, PeerUnit>();
        for (com.melraro.client.PUGroup g : groups) {
            collectUnits(mc, g, units, cancelable);
        }
        // This is the last cancellation point; from here the write runs to the end.
        check(cancelable);

        synchronized (this) {
            SQLiteDatabase db = mDB.getWritableDatabase();
            db.beginTransaction();
            try {
                // Maps each platform index to its old row id, read before the delete so that
                // rewritten groups can take their old _ID back. The root's null index is a key
                // too.
                Map<String, Long> ids = new HashMap<String, Long>();
                Cursor c = db.query(PUGroup.TABLE_NAME, new String[]{PUGroup._ID, PUGroup.COL_INDEX},
                        PUGroup.COL_USER + "=?", new String[]{mUser}, null, null, null);
                while (c.moveToNext()) {
                    ids.put(c.getString(1), c.getLong(0));
                }
                c.close();
                // Every old root of this user is removed, together with all rows carrying its id.
                // The delete must come first, because reused _IDs would otherwise clash with the
                // old rows' primary keys.
                c = db.query(PUGroup.TABLE_NAME, new String[]{PUGroup._ID},
                        PUGroup.COL_USER + "=? AND " + PUGroup.COL_PARENT_NODE_ID + "=-1",
                        new String[]{mUser}, null, null, null);
                while (c.moveToNext()) {
                    String old = String.valueOf(c.getInt(0));
                    db.delete(PUCamera.TABLE_NAME, PUCamera.COL_GROUP_ID + "=?", new String[]{old});
                    db.delete(PUGroup.TABLE_NAME, PUGroup.COL_GROUP_ID + "=? OR " + PUGroup._ID + "=?",
                            new String[]{old, old});
                }
                c.close();
                // With no groups the user ends up with no root, so getRoot returns null and the
                // lists are empty.
                if (!groups.isEmpty()) {
                    // The root has parent -1 and group id -1; the id it gets back becomes both the
                    // group id of every row below it and the parent of the top-level groups.
                    long root = insertGroup(db, "全部分组", -1, -1, null, ids);
                    for (com.melraro.client.PUGroup g : groups) {
                        store(db, g, root, root, units, ids);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                // If setTransactionSuccessful was not reached, for example on an exception,
                // endTransaction rolls back and the old cache remains.
                db.endTransaction();
            }
        }
        return MCHelper.E_OK;
    }

    /**
     * Loads a group's nodes and then its resources, then does the same for each child group, depth
     * first; the first error stops the walk.
     */
    private int fetch(MC mc, com.melraro.client.PUGroup g, Cancelable cancelable)
            throws ParserConfigurationException, IOException, SAXException, InterruptedException {
        int r = g.queryPUGroupNode(mc);
        if (r == MCHelper.E_OK) {
            r = g.queryPUGroupRes(mc);
        }
        if (r != MCHelper.E_OK) {
            return r;
        }
        // Walks a copy of the child list rather than the list itself.
        for (TSNode child : new ArrayList<TSNode>(g.getChildren())) {
            if (child instanceof com.melraro.client.PUGroup) {
                check(cancelable);
                r = fetch(mc, (com.melraro.client.PUGroup) child, cancelable);
                if (r != MCHelper.E_OK) {
                    return r;
                }
            }
        }
        return MCHelper.E_OK;
    }

    /**
     * Descends into every child that is not an InputVideo. A puid already fetched is not queried
     * again, while one whose query failed is queried again wherever it next appears.
     */
    private void collectUnits(MC mc, TSNode g, Map<String, PeerUnit> units, Cancelable cancelable)
            throws ParserConfigurationException, IOException, SAXException, InterruptedException {
        for (TSNode child : g.getChildren()) {
            if (child instanceof InputVideo) {
                String puid = ((InputVideo) child).getPuid();
                if (!units.containsKey(puid)) {
                    check(cancelable);
                    PeerUnit[] pu = new PeerUnit[1];
                    if (MCHelper.queryOnePU(mc, puid, pu) == MCHelper.E_OK) {
                        units.put(puid, pu[0]);
                    }
                }
            } else {
                collectUnits(mc, child, units, cancelable);
            }
        }
    }

    private long insertGroup(SQLiteDatabase db, String name, long parent, long root, String index,
                             Map<String, Long> ids) {
        ContentValues v = new ContentValues();
        // Reusing the old _ID keeps group ids the same across syncs; a new index gets a fresh
        // AUTOINCREMENT id. insert returns -1 if the row cannot be written.
        if (ids.containsKey(index)) {
            v.put(PUGroup._ID, ids.get(index));
        }
        v.put(PUGroup.COL_INDEX, index);
        v.put(PUGroup.COL_NAME, name);
        v.put(PUGroup.COL_PARENT_NODE_ID, parent);
        v.put(PUGroup.COL_GROUP_ID, root);
        v.put(PUGroup.COL_USER, mUser);
        return db.insert(PUGroup.TABLE_NAME, null, v);
    }

    private void store(SQLiteDatabase db, com.melraro.client.PUGroup g, long parent, long root,
                       Map<String, PeerUnit> units, Map<String, Long> ids) {
        // A group is written before its children, so child rows can take its new id as their
        // parent.
        long id = insertGroup(db, g.getName(), parent, root, g.id(), ids);
        for (TSNode child : g.getChildren()) {
            if (child instanceof com.melraro.client.PUGroup) {
                store(db, (com.melraro.client.PUGroup) child, id, root, units, ids);
            } else if (child instanceof InputVideo) {
                InputVideo iv = (InputVideo) child;
                PeerUnit pu = units.get(iv.getPuid());
                ContentValues v = new ContentValues();
                v.put(PUCamera.COL_CAMERA_PUID, iv.getPuid());
                v.put(PUCamera.COL_CAMERA_NAME, iv.getName());
                v.put(PUCamera.COL_CAMERA_DESC, iv.getDesc());
                v.put(PUCamera.COL_CAMERA_IDX, iv.getResIdx());
                // When the camera's unit is unknown, it is stored at position 0,0 and offline.
                v.put(PUCamera.COL_CAMERA_LNG, pu == null ? 0 : pu.getLng());
                v.put(PUCamera.COL_CAMERA_LAT, pu == null ? 0 : pu.getLat());
                v.put(PUCamera.COL_PARENT_NODE_ID, id);
                v.put(PUCamera.COL_GROUP_ID, root);
                v.put(PUCamera.COL_ONLINE, pu != null && pu.isOnline() ? 1 : 0);
                db.insert(PUCamera.TABLE_NAME, null, v);
            }
        }
    }
}
