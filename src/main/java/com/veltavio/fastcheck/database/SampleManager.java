/*
 * Lazily created single instance around one SampleHelper; each query method takes the helper's
 * SampleCursor, converts rows with getSample and closes the cursor before returning, so callers
 * only ever receive Sample objects.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import java.util.ArrayList;

/**
 * A process-wide single instance that wraps SampleHelper and turns its cursors into Sample objects.
 */
public class SampleManager {
    private static SampleManager manager;

    private Context context;
    private SampleHelper helper;

    private SampleManager(Context appContext) {
        context = appContext;
        helper = new SampleHelper(context);
    }
    /**
     * Keeps the application context rather than c, so the instance held in the static field does
     * not keep an Activity alive; after the first call, c is ignored.
     */
    public static SampleManager get(Context c) {
        if (manager == null) {
            manager = new SampleManager(c.getApplicationContext());
        }
        return manager;
    }
    public ArrayList<Sample> getAll() {
        ArrayList<Sample> objs = new ArrayList<Sample>();
        SampleHelper.SampleCursor cursor = helper.queryAll();
        // Starting with moveToFirst and stopping at isAfterLast also covers an empty result:
        // isAfterLast is already true and an empty list comes back.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objs.add(cursor.getSample());
            cursor.moveToNext();
        }
        cursor.close();

        return objs;
    }
    public Sample get(long id) {
        Sample sample = null;
        SampleHelper.SampleCursor cursor = helper.query(id);
        cursor.moveToFirst();
        // Null when no row has this id.
        if (!cursor.isAfterLast())
            sample = cursor.getSample();

        cursor.close();
        return sample;
    }
    public Sample getByName(String name) {
        Sample sample = null;
        SampleHelper.SampleCursor cursor = helper.queryByName(name);
        cursor.moveToFirst();
        // If several rows share the name, only the first is used; null if there is none.
        if (!cursor.isAfterLast())
            sample = cursor.getSample();

        cursor.close();
        return sample;
    }
    public long insert(Sample sample) {
        return helper.insert(sample);
    }
    public void update(Sample sample) {
        helper.update(sample);
    }
    public void delete(Sample sample) {
        helper.delete(sample.getId());
    }
}
