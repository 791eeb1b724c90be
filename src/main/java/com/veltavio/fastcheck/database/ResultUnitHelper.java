/*
 * Reads and writes result units in t_resultunit. The nested cursor turns its current row into a
 * ResultUnit, and queryAll and query return such cursors. insert and update take a ResultUnit, and
 * delete takes an id. The open helper only opens the file, so the table itself has to be present
 * already.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltavio.fastcheck.technicalsupport.ResultUnit;

/**
 * Uses the shared FsDetect.sqlite file at version 1, reading and writing table t_resultunit.
 */
public class ResultUnitHelper extends SQLiteOpenHelper {
    //数据库文件
    private static final String DB = "FsDetect.sqlite";
    /**
     * Other helpers open the same file with this version; a different value would start
     * SQLiteOpenHelper's upgrade or downgrade path on that file.
     */
    private static final int VERSION = 1;
    //数据库表字段
    private static final String TABLE = "t_resultunit";
    /**
     * These names must match the table's columns exactly, since getColumnIndex returns -1 for an
     * unknown name and the following get call then fails.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_SHORTCUT = "shortcut";
    private static final String COLUMN_SORT = "sort";

    //添加cursor
    public static class ResultUnitCursor extends CursorWrapper {
        public ResultUnitCursor(Cursor c) {
            super(c);
        }
        public ResultUnit getResultUnit() {
            // Returns null when the cursor is not on a row.
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            ResultUnit source = new ResultUnit();

            // Each column is found by name, so the table's column order is irrelevant.
            source.setId(getLong(getColumnIndex(COLUMN_ID)));
            source.setName(getString(getColumnIndex(COLUMN_NAME)));
            source.setShortcut(getString(getColumnIndex(COLUMN_SHORTCUT)));
            // sort is read as a long; it is the column queryAll orders by.
            source.setSort(getLong(getColumnIndex(COLUMN_SORT)));
            return source;
        }
    }

    //添加查询
    public ResultUnitCursor queryAll() {
        // Returns every source ordered by sort. The caller closes the cursor.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, null, null, null, null, COLUMN_SORT);
        return new ResultUnitCursor(wrapped);
    }
    //带条件的查询
    public ResultUnitCursor query(long id) {
        // Looks up one row by id with a limit of 1. The cursor is empty when nothing matches.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_ID + " = ?", new String[] { String.valueOf(id) }, null, null, null, "1");
        return new ResultUnitCursor(wrapped);
    }


    public ResultUnitHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    /**
     * No table is created, so t_resultunit must already exist in the database file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Left empty. Changing VERSION does not migrate anything.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //添加增删改
    public long insert(ResultUnit source) {
        ContentValues cv = new ContentValues();
        // insert and update write the same three columns; a new column has to be added to both.
        cv.put(COLUMN_NAME, source.getName());
        cv.put(COLUMN_SHORTCUT, source.getShortcut());
        cv.put(COLUMN_SORT, source.getSort());

        // Returns the new row id, or -1 if the insert fails. The id is not supplied, so the table
        // assigns it.
        return getWritableDatabase().insert(TABLE, null, cv);
    }
    public void update(ResultUnit source) {
        // Every editable column is written, so a null name or shortcut in source is stored as
        // NULL.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, source.getName());
        cv.put(COLUMN_SHORTCUT, source.getShortcut());
        cv.put(COLUMN_SORT, source.getSort());

        // Updates the row whose id matches. When there is no match, nothing changes.
        getWritableDatabase().update(TABLE, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(source.getId()) });
    }
    public void delete(long id) {
        // Deleting an id that does not exist changes nothing.
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }
}
