/*
 * Maps t_ratio rows to Ratio objects and back. RatioCursor reads the row it is positioned on. The
 * query methods return such cursors, and values builds the column set used by insert and update.
 * Every query and insert carries a channel string. update and delete select by id alone. onCreate
 * and onUpgrade do nothing, so the table's layout depends entirely on the existing file. Callers
 * own the returned cursors and must close them.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltavio.fastcheck.technicalsupport.Ratio;

/**
 * Uses the shared FsDetect.sqlite file at version 1, reading and writing table t_ratio. Each row
 * belongs to one channel: "0" holds the set shared by all channels, "1" to "8" the set of a channel.
 */
public class RatioHelper extends SQLiteOpenHelper {
    //数据库文件
    private static final String DB = "FsDetect.sqlite";
    /**
     * Other helpers open the same file with this version; a different number would make
     * SQLiteOpenHelper run its upgrade or downgrade path on the shared file.
     */
    private static final int VERSION = 1;
    //数据库表字段
    private static final String TABLE = "t_ratio";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_CHANNEL = "channel";
    private static final String COLUMN_FILTER = "filter";
    private static final String COLUMN_NAME = "name";
    /**
     * Seven value columns, read into val1 to val7 of Ratio in order, so the index in this array is
     * the value number minus one.
     */
    private static final String[] COLUMN_VALS = {"val1", "val2", "val3", "val4", "val5", "val6", "val7"};

    //添加cursor
    public static class RatioCursor extends CursorWrapper {
        public RatioCursor(Cursor c) {
            super(c);
        }
        public Ratio getRatio() {
            // Returns null instead of throwing when the cursor is not on a row, e.g. on an empty
            // result after moveToFirst.
            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }
            Ratio ratio = new Ratio();

            // Columns are found by name on each call, so column order in the table does not
            // matter; the channel column is not copied into the Ratio.
            ratio.setId(getLong(getColumnIndex(COLUMN_ID)));
            ratio.setFilter(getString(getColumnIndex(COLUMN_FILTER)));
            ratio.setName(getString(getColumnIndex(COLUMN_NAME)));
            ratio.setVal1(getDouble(getColumnIndex(COLUMN_VALS[0])));
            ratio.setVal2(getDouble(getColumnIndex(COLUMN_VALS[1])));
            ratio.setVal3(getDouble(getColumnIndex(COLUMN_VALS[2])));
            ratio.setVal4(getDouble(getColumnIndex(COLUMN_VALS[3])));
            ratio.setVal5(getDouble(getColumnIndex(COLUMN_VALS[4])));
            ratio.setVal6(getDouble(getColumnIndex(COLUMN_VALS[5])));
            ratio.setVal7(getDouble(getColumnIndex(COLUMN_VALS[6])));
            return ratio;
        }
    }

    public RatioHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    /**
     * No table is created, so t_ratio must already exist in the database file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    //添加查询
    public RatioCursor queryAll(String channel) {
        // Rows come back ordered by id; when nothing matches, the cursor is empty.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_CHANNEL + " = ?", new String[] { channel }, null, null, COLUMN_ID);
        return new RatioCursor(wrapped);
    }
    public RatioCursor query(String channel, long id) {
        // The "1" limit returns at most one row; the id is bound as a string argument.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_CHANNEL + " = ? and " + COLUMN_ID + " = ?", new String[] { channel, String.valueOf(id) }, null, null, null, "1");
        return new RatioCursor(wrapped);
    }
    public RatioCursor query(String channel, String filter, String name) {
        // Filter and name together pick a parameter within the channel; when several rows match,
        // only one is returned.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, COLUMN_CHANNEL + " = ? and " + COLUMN_FILTER + " = ? and " + COLUMN_NAME + " = ?", new String[] { channel, filter, name }, null, null, null, "1");
        return new RatioCursor(wrapped);
    }

    //添加增删改
    private ContentValues values(String channel, Ratio ratio) {
        ContentValues cv = new ContentValues();
        // The channel comes from the argument, not from the Ratio, so update also rewrites the
        // row's channel to the one given.
        cv.put(COLUMN_CHANNEL, channel);
        cv.put(COLUMN_FILTER, ratio.getFilter());
        cv.put(COLUMN_NAME, ratio.getName());
        cv.put(COLUMN_VALS[0], ratio.getVal1());
        cv.put(COLUMN_VALS[1], ratio.getVal2());
        cv.put(COLUMN_VALS[2], ratio.getVal3());
        cv.put(COLUMN_VALS[3], ratio.getVal4());
        cv.put(COLUMN_VALS[4], ratio.getVal5());
        cv.put(COLUMN_VALS[5], ratio.getVal6());
        cv.put(COLUMN_VALS[6], ratio.getVal7());
        return cv;
    }
    public long insert(String channel, Ratio ratio) {
        // The id is not in the values, so the database assigns it; the return is the new row id,
        // or -1 on failure.
        return getWritableDatabase().insert(TABLE, null, values(channel, ratio));
    }
    public void update(String channel, Ratio ratio) {
        // Matches on id alone, not on channel, so the row is rewritten whatever channel it had
        // before.
        getWritableDatabase().update(TABLE, values(channel, ratio), COLUMN_ID + " = ?", new String[] { String.valueOf(ratio.getId()) });
    }
    public void delete(long id) {
        // Deletes by id regardless of channel.
        getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
    }
}
