/*
 * Reads and writes the t_sample table in FsDetect.sqlite and maps its rows to Sample objects,
 * whose sampleClass column is held as text. Rows are read through SampleCursor, which callers
 * position and then close; writes go straight through the writable database. Since onCreate and
 * onUpgrade are empty, this helper never creates or changes the table, which must already be
 * present in the file.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SampleHelper extends SQLiteOpenHelper {
    //数据库文件
    private static final String DB = "FsDetect.sqlite";
    private static final int VERSION = 1;
    //数据库表字段
    private static final String TABLE = "t_sample";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_SAMPLECLASS = "sampleClass";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SHORTCUT = "shortcut";
    private static final String COLUMN_SORT = "sort";


    //添加cursor
    public static class SampleCursor extends CursorWrapper {
        public SampleCursor(Cursor c) {
            super(c);
        }
        /**
         * Null when the cursor is before the first row or past the last; otherwise every column is
         * read by name into a new Sample.
         */
        public Sample getSample() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            Sample sample = new Sample();

            sample.setId(getLong(getColumnIndex(COLUMN_ID)));
            // Read as a string, unlike the numeric id and sort columns.
            sample.setSampleClass(getString(getColumnIndex(COLUMN_SAMPLECLASS)));
            sample.setName(getString(getColumnIndex(COLUMN_NAME)));
            sample.setShortcut(getString(getColumnIndex(COLUMN_SHORTCUT)));
            sample.setSort(getLong(getColumnIndex(COLUMN_SORT)));
            return sample;
        }
    }

    //添加查询
    public SampleCursor queryAll() {
        // All rows, smallest sort value first.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, null, null, null, null, COLUMN_SORT);
        return new SampleCursor(wrapped);
    }
    //带条件的查询
    public SampleCursor query(long id) {
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null, "1");
        return new SampleCursor(wrapped);
    }
    public SampleCursor queryByName(String name) {
        // Matches name with SQL equality and returns at most one row. If several rows share the
        // name, which one comes back is not fixed, since no order is given.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_NAME + " = ?", new String[] { name }, null, null, null, "1");
        return new SampleCursor(wrapped);
    }


    public SampleHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //添加增删改
    public long insert(Sample sample) {
        // The id column is left out, so the table supplies it; insert returns the new row id or -1
        // on failure.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SAMPLECLASS, sample.getSampleClass());
        cv.put(COLUMN_NAME, sample.getName());
        cv.put(COLUMN_SHORTCUT, sample.getShortcut());
        cv.put(COLUMN_SORT, sample.getSort());

        return getWritableDatabase().insert(TABLE, null, cv);
    }
    public void update(Sample sample) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_SAMPLECLASS, sample.getSampleClass());
        cv.put(COLUMN_NAME, sample.getName());
        cv.put(COLUMN_SHORTCUT, sample.getShortcut());
        cv.put(COLUMN_SORT, sample.getSort());

        // Updates the row whose id equals sample.getId(); the id itself is never rewritten.
        getWritableDatabase().update(TABLE, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(sample.getId()) });
    }
    public void delete(long id) {
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }
}
