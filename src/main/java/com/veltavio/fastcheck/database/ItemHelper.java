/*
 * Reads and writes rows of the t_item table in FsDetect.sqlite, converting between rows and Item
 * objects. The write methods copy every Item field except id into ContentValues. The query methods
 * return an ItemCursor, whose getItem turns the current row back into an Item. The helper never
 * creates or alters the table, so t_item must already exist with these column names, and callers
 * must close the cursors they get.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemHelper extends SQLiteOpenHelper {

    /**
     * ItemBaseDatabaseHelper uses the same file name, so both helpers work on one database file.
     */
    private static final String DB = "FsDetect.sqlite";
    private static final int VERSION = 1;

    private static final String TABLE = "t_item";
    /**
     * The key column here is "id", not "_id" as in T_ItemBase. Lookups, updates and deletes all
     * match on it.
     */
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_NAMEEN = "nameEn";
    private static final String COLUMN_UNIT = "unit";
    private static final String COLUMN_DILUTE = "dilute";
    private static final String COLUMN_METHOD = "method";
    private static final String COLUMN_WAVELENGTH = "wavelength";
    private static final String COLUMN_RESULTDXZH = "resultDxZh";
    private static final String COLUMN_REFVALUE = "refValue";
    private static final String COLUMN_LIMITLOW = "limitLow";
    private static final String COLUMN_LIMITHIGH = "limitHigh";
    private static final String COLUMN_JUDGEMODE = "judgeMode";
    private static final String COLUMN_TITRATION = "titration";
    private static final String COLUMN_REACTIONTIME = "reactionTime";
    private static final String COLUMN_AGLORITHM = "algorithm";
    private static final String COLUMN_POINTNUM = "pointNum";
    private static final String COLUMN_POINTS = "points";
    private static final String COLUMN_PARAMK = "paramK";
    private static final String COLUMN_PARAMB = "paramB";
    private static final String COLUMN_VALID = "valid";

    /**
     * Item Cursor
     * will wrap cursor and make it easy to read data from cursor
     */
    public static class ItemCursor extends CursorWrapper {
        public ItemCursor(Cursor c) {
            super(c);
        }

        /**
         * Get a Item from current row.
         * @return Return Item from current row.
         */
        public Item getItem() {
            // A cursor with no current row gives null, as on an empty result or before
            // moveToFirst.
            if (isBeforeFirst() || isAfterLast())
                return null;

            Item item = new Item();

            // Columns are found by name, which relies on query and queryAll selecting every
            // column.
            item.setId(getLong(getColumnIndex(COLUMN_ID)));
            item.setName(getString(getColumnIndex(COLUMN_NAME)));
            item.setNameEn(getString(getColumnIndex(COLUMN_NAMEEN)));
            item.setUnit(getString(getColumnIndex(COLUMN_UNIT)));
            item.setDilute(getInt(getColumnIndex(COLUMN_DILUTE)));
            item.setMethod(getInt(getColumnIndex(COLUMN_METHOD)));
            item.setWavelength(getInt(getColumnIndex(COLUMN_WAVELENGTH)));
            item.setResultDxZh(getString(getColumnIndex(COLUMN_RESULTDXZH)));
            item.setRefValue(getDouble(getColumnIndex(COLUMN_REFVALUE)));
            item.setLimitLow(getDouble(getColumnIndex(COLUMN_LIMITLOW)));
            item.setLimitHigh(getDouble(getColumnIndex(COLUMN_LIMITHIGH)));
            item.setJudgeMode(getInt(getColumnIndex(COLUMN_JUDGEMODE)));
            item.setTitration(getDouble(getColumnIndex(COLUMN_TITRATION)));
            item.setReactionTime(getInt(getColumnIndex(COLUMN_REACTIONTIME)));
            item.setAlgorithm(getInt(getColumnIndex(COLUMN_AGLORITHM)));
            item.setPointNum(getInt(getColumnIndex(COLUMN_POINTNUM)));
            item.setPoints(getString(getColumnIndex(COLUMN_POINTS)));
            item.setParamK(getDouble(getColumnIndex(COLUMN_PARAMK)));
            item.setParamB(getDouble(getColumnIndex(COLUMN_PARAMB)));
            // A Boolean put into ContentValues is stored as 1/0
            String valid = getString(getColumnIndex(COLUMN_VALID));
            // Both the stored 1 and the text "true" in any letter case count as valid. Anything
            // else, including "0" and NULL, gives false; for example "1" and "TRUE" give true, and
            // "0" gives false.
            item.setValid("1".equals(valid) || Boolean.parseBoolean(valid));
            return item;
        }
    }

    /**
     * Constructor
     * @param context Context of caller.
     */
    public ItemHelper(Context context) {
        super(context, DB, null, VERSION);
    }

    /**
     * 数据库创建时调用，此处不建表。
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * 数据库版本变化时调用，此处不做修改。
     * @param db SQLiteDatabase
     * @param oldVersion int, old version
     * @param newVersion int, new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Insert a Item into database.
     * @param item Item to insert.
     * @return The row number has been inserted.
     */
    public long insert(Item item) {
        // No id is put, so the new row gets whatever id the table assigns, and any id already set
        // on item is ignored. The returned row id, or -1 on failure, is how the caller learns it.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, item.getName());
        cv.put(COLUMN_NAMEEN, item.getNameEn());
        cv.put(COLUMN_UNIT, item.getUnit());
        cv.put(COLUMN_DILUTE, item.getDilute());
        cv.put(COLUMN_METHOD, item.getMethod());
        cv.put(COLUMN_WAVELENGTH, item.getWavelength());
        cv.put(COLUMN_RESULTDXZH, item.getResultDxZh());
        cv.put(COLUMN_REFVALUE, item.getRefValue());
        cv.put(COLUMN_LIMITLOW, item.getLimitLow());
        cv.put(COLUMN_LIMITHIGH, item.getLimitHigh());
        cv.put(COLUMN_JUDGEMODE, item.getJudgeMode());
        cv.put(COLUMN_TITRATION, item.getTitration());
        cv.put(COLUMN_REACTIONTIME, item.getReactionTime());
        cv.put(COLUMN_AGLORITHM, item.getAlgorithm());
        cv.put(COLUMN_POINTNUM, item.getPointNum());
        cv.put(COLUMN_POINTS, item.getPoints());
        cv.put(COLUMN_PARAMK, item.getParamK());
        cv.put(COLUMN_PARAMB, item.getParamB());
        // The Boolean stored here is read back by getItem through its 1/"true" check.
        cv.put(COLUMN_VALID, item.isValid());

        return getWritableDatabase().insert(TABLE, null, cv);
    }

    /**
     * Update a Item.
     * @param item Item to be updated
     */
    public void update(Item item) {
        // The id only selects the row and is not written, so an update can't change a row's id.
        // Every other column is overwritten with the item's current values, and no row changes if
        // the id is absent.
        String id = String.valueOf(item.getId());
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_NAME, item.getName());
        cv.put(COLUMN_NAMEEN, item.getNameEn());
        cv.put(COLUMN_UNIT, item.getUnit());
        cv.put(COLUMN_DILUTE, item.getDilute());
        cv.put(COLUMN_METHOD, item.getMethod());
        cv.put(COLUMN_WAVELENGTH, item.getWavelength());
        cv.put(COLUMN_RESULTDXZH, item.getResultDxZh());
        cv.put(COLUMN_REFVALUE, item.getRefValue());
        cv.put(COLUMN_LIMITLOW, item.getLimitLow());
        cv.put(COLUMN_LIMITHIGH, item.getLimitHigh());
        cv.put(COLUMN_JUDGEMODE, item.getJudgeMode());
        cv.put(COLUMN_TITRATION, item.getTitration());
        cv.put(COLUMN_REACTIONTIME, item.getReactionTime());
        cv.put(COLUMN_AGLORITHM, item.getAlgorithm());
        cv.put(COLUMN_POINTNUM, item.getPointNum());
        cv.put(COLUMN_POINTS, item.getPoints());
        cv.put(COLUMN_PARAMK, item.getParamK());
        cv.put(COLUMN_PARAMB, item.getParamB());
        cv.put(COLUMN_VALID, item.isValid());

        getWritableDatabase().update(TABLE, cv,
                COLUMN_ID + " = ?",
                new String[] {id});
    }

    /**
     * Query Item
     * @param id long, id of item
     * @return ItemCursor, cursor of queried record.
     */
    public ItemCursor query(long id) {
        // The limit "1" returns at most one row for the given id.
        Cursor wrapped = getReadableDatabase().query(TABLE,
                null,
                COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)},
                null,
                null,
                null,
                "1");
        return new ItemCursor(wrapped);
    }

    /**
     * Query Items
     * @return ItemCursor, cursor of queried record.
     */
    public ItemCursor queryAll() {
        // Returns all rows and columns with no ordering.
        Cursor wrapped = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
        return new ItemCursor(wrapped);
    }

    /**
     * Delete a Item from database.
     * @param id long id. It is to be deleted.
     */
    public void delete(long id) {
        // An absent id deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE,
                COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)});
    }

}
