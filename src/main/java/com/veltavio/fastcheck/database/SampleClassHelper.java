/*
 * Reads and writes the t_sampleclass table in the FsDetect.sqlite file and turns its rows into
 * SampleClass objects. queryAll and query return a SampleClassCursor that the caller moves onto a
 * row before calling getSampleClass and closes afterwards. onCreate and onUpgrade do nothing, so
 * the table must already exist in the file. SampleHelper and SourceHelper open the same file at
 * the same version.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltavio.fastcheck.technicalsupport.SampleClass;

public class SampleClassHelper extends SQLiteOpenHelper {
    //数据库文件
    private static final String DB = "FsDetect.sqlite";
    private static final int VERSION = 1;
    //数据库表字段
    private static final String TABLE = "t_sampleclass";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SHORTCUT = "shortcut";
    private static final String COLUMN_SORT = "sort";

    //添加cursor
    public static class SampleClassCursor extends CursorWrapper {
        public SampleClassCursor(Cursor c) {
            super(c);
        }
        /**
         * Returns null instead of failing when the cursor is off a row. Columns are found by name,
         * so their table order does not matter.
         */
        public SampleClass getSampleClass() {
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            SampleClass sampleClass = new SampleClass();

            sampleClass.setId(getLong(getColumnIndex(COLUMN_ID)));
            sampleClass.setName(getString(getColumnIndex(COLUMN_NAME)));
            sampleClass.setShortcut(getString(getColumnIndex(COLUMN_SHORTCUT)));
            sampleClass.setSort(getLong(getColumnIndex(COLUMN_SORT)));
            return sampleClass;
        }
    }

    //添加查询
    public SampleClassCursor queryAll() {
        // Rows come back ordered by sort, smallest first, since no direction is given.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, null, null, null, null, COLUMN_SORT);
        return new SampleClassCursor(wrapped);
    }
    //带条件的查询
    public SampleClassCursor query(long id) {
        // The last argument, "1", limits the result to one row.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null, "1");
        return new SampleClassCursor(wrapped);
    }


    public SampleClassHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //添加增删改
    public long insert(SampleClass sampleClass) {
        // id is not put, so the table supplies the new row's id; insert returns that row id, or -1
        // on failure.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, sampleClass.getName());
        cv.put(COLUMN_SHORTCUT, sampleClass.getShortcut());
        cv.put(COLUMN_SORT, sampleClass.getSort());

        return getWritableDatabase().insert(TABLE, null, cv);
    }
    public void update(SampleClass sampleClass) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, sampleClass.getName());
        cv.put(COLUMN_SHORTCUT, sampleClass.getShortcut());
        cv.put(COLUMN_SORT, sampleClass.getSort());

        // Matches by the object's id and overwrites the other three columns; with no matching row
        // nothing changes and no error is raised.
        getWritableDatabase().update(TABLE, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(sampleClass.getId()) });
    }
    public void delete(long id) {
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }
}
