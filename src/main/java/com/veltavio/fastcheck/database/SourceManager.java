/*
 * Lazily creates one shared instance on the first get(Context) call, holding the application
 * context and a SourceHelper. It converts that helper's cursors into Source objects and closes
 * every cursor it opens.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import com.veltavio.fastcheck.technicalsupport.Source;

import java.util.ArrayList;

public class SourceManager {
    private static SourceManager manager;

    private Context context;
    private SourceHelper helper;

    private SourceManager(Context appContext) {
        context = appContext;
        helper = new SourceHelper(context);
    }
    public static SourceManager get(Context c) {
        if (manager == null) {
            manager = new SourceManager(c.getApplicationContext());
        }
        return manager;
    }
    public ArrayList<Source> getAll() {
        ArrayList<Source> objs = new ArrayList<Source>();
        SourceHelper.SourceCursor cursor = helper.queryAll();
        // An empty table leaves the cursor past the end after moveToFirst, so getAll returns an
        // empty list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            objs.add(cursor.getSource());
            cursor.moveToNext();
        }
        cursor.close();

        return objs;
    }
    public Source get(long id) {
        Source source = null;
        SourceHelper.SourceCursor cursor = helper.query(id);
        cursor.moveToFirst();
        // Leaves source null if no row has the id.
        if (!cursor.isAfterLast())
            source = cursor.getSource();

        cursor.close();
        return source;
    }
    public long insert(Source source) {
        return helper.insert(source);
    }
    public void update(Source source) {
        helper.update(source);
    }
    public void delete(Source source) {
        // Deletes by the object's id only; the other fields of source are not checked.
        helper.delete(source.getId());
    }
}
