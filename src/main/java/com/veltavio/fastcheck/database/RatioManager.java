/*
 * get hands out one instance per channel key from a static map. All instances share one static
 * RatioHelper built from the application context on the first call. Each instance fixes its
 * channel and passes it to the helper for reads, inserts and updates. It turns the returned
 * cursors into Ratio objects or lists, closing each cursor before returning.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import com.veltavio.fastcheck.technicalsupport.Ratio;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One shared instance per channel over RatioHelper: channel null is the set of all channels
 * (stored as "0"), "1" to "8" the set of each channel.
 */
public class RatioManager {
    private static final String CHANNEL_ALL = "0";
    private static HashMap<String, RatioManager> managers = new HashMap<String, RatioManager>();
    private static RatioHelper helper;

    private String channel;

    private RatioManager(String channel) {
        this.channel = channel;
    }
    /**
     * The helper is created once from the first caller's application context and reused; get(c,
     * null) and get(c, "0") return the same instance, because both map to key "0".
     */
    public static RatioManager get(Context c, String channelNo) {
        if (helper == null) {
            helper = new RatioHelper(c.getApplicationContext());
        }
        String key = channelNo == null ? CHANNEL_ALL : channelNo;
        RatioManager manager = managers.get(key);
        if (manager == null) {
            manager = new RatioManager(key);
            managers.put(key, manager);
        }
        return manager;
    }
    public ArrayList<Ratio> getAll() {
        ArrayList<Ratio> objs = new ArrayList<Ratio>();
        RatioHelper.RatioCursor cursor = helper.queryAll(channel);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objs.add(cursor.getRatio());
            cursor.moveToNext();
        }
        cursor.close();
        return objs;
    }
    public Ratio get(long id) {
        return first(helper.query(channel, id));
    }
    // 按滤光片（1#..8#）和参数名（S0、K0、B0..）查找，没有时返回null
    public Ratio get(String filter, String name) {
        return first(helper.query(channel, filter, name));
    }
    private Ratio first(RatioHelper.RatioCursor cursor) {
        Ratio ratio = null;
        cursor.moveToFirst();
        // Returns null when no row matched.
        if (!cursor.isAfterLast())
            ratio = cursor.getRatio();
        cursor.close();
        return ratio;
    }
    public long insert(Ratio ratio) {
        return helper.insert(channel, ratio);
    }
    public void update(Ratio ratio) {
        helper.update(channel, ratio);
    }
    public void delete(Ratio ratio) {
        // Only the id is used, so this manager's channel plays no part in the delete.
        helper.delete(ratio.getId());
    }
}
