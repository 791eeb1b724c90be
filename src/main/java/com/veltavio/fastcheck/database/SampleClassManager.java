/*
 * Keeps one process-wide instance that owns a SampleClassHelper and turns its cursors into lists
 * or single SampleClass objects, closing each cursor before returning. get(Context) is the only
 * way to obtain it, and it keeps the application context, so the instance does not hold on to
 * whichever Activity or Service asked first.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import com.veltavio.fastcheck.technicalsupport.SampleClass;

import java.util.ArrayList;

public class SampleClassManager {
    private static SampleClassManager manager;

    private Context context;
    private SampleClassHelper helper;

    private SampleClassManager(Context appContext) {
        context = appContext;
        helper = new SampleClassHelper(context);
    }
    public static SampleClassManager get(Context c) {
        if (manager == null) {
            manager = new SampleClassManager(c.getApplicationContext());
        }
        return manager;
    }
    public ArrayList<SampleClass> getAll() {
        ArrayList<SampleClass> objs = new ArrayList<SampleClass>();
        SampleClassHelper.SampleClassCursor cursor = helper.queryAll();
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objs.add(cursor.getSampleClass());
            cursor.moveToNext();
        }
        cursor.close();

        return objs;
    }
    public SampleClass get(long id) {
        SampleClass sampleClass = null;
        SampleClassHelper.SampleClassCursor cursor = helper.query(id);
        cursor.moveToFirst();
        // Null is returned when no row matches the id.
        if (!cursor.isAfterLast())
            sampleClass = cursor.getSampleClass();

        cursor.close();
        return sampleClass;
    }
    public long insert(SampleClass sampleClass) {
        return helper.insert(sampleClass);
    }
    public void update(SampleClass sampleClass) {
        helper.update(sampleClass);
    }
    public void delete(SampleClass sampleClass) {
        helper.delete(sampleClass.getId());
    }
}
