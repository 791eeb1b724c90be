/*
 * Keeps one lazily created instance that holds a ResultUnitHelper. It turns the helper's cursors
 * into a list ordered by sort, or into a single ResultUnit looked up by id, and closes each cursor
 * before returning. Writes go straight through to the helper.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import com.veltavio.fastcheck.technicalsupport.ResultUnit;

import java.util.ArrayList;

/**
 * A single shared instance that wraps ResultUnitHelper and converts its rows into ResultUnit objects.
 */
public class ResultUnitManager {
    /**
     * Created on the first get call and reused afterwards; the Context passed to later calls is
     * ignored.
     */
    private static ResultUnitManager manager;

    /**
     * Used only to build the helper.
     */
    private Context context;
    private ResultUnitHelper helper;

    private ResultUnitManager(Context appContext) {
        context = appContext;
        helper = new ResultUnitHelper(context);
    }
    public static ResultUnitManager get(Context c) {
        if (manager == null) {
            // The application context is stored so the singleton does not keep an Activity alive.
            manager = new ResultUnitManager(c.getApplicationContext());
        }
        return manager;
    }
    public ArrayList<ResultUnit> getAll() {
        ArrayList<ResultUnit> objs = new ArrayList<ResultUnit>();
        ResultUnitHelper.ResultUnitCursor cursor = helper.queryAll();
        // With no rows, the cursor is already after the last row here, and the method returns an
        // empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // getResultUnit does not return null here, because the loop runs only while the cursor
            // is on a row.
            objs.add(cursor.getResultUnit());
            cursor.moveToNext();
        }
        cursor.close();

        return objs;
    }
    public ResultUnit get(long id) {
        ResultUnit source = null;
        // The helper limits this query to one row, so moveToFirst lands on the only match if there
        // is one.
        ResultUnitHelper.ResultUnitCursor cursor = helper.query(id);
        cursor.moveToFirst();
        // Returns null when the id does not exist.
        if (!cursor.isAfterLast())
            source = cursor.getResultUnit();

        cursor.close();
        return source;
    }
    public long insert(ResultUnit source) {
        // Returns the helper's new row id, or -1 when the insert fails.
        return helper.insert(source);
    }
    public void update(ResultUnit source) {
        helper.update(source);
    }
    public void delete(ResultUnit source) {
        // Only the object's id is used to choose the row to delete.
        helper.delete(source.getId());
    }
}
