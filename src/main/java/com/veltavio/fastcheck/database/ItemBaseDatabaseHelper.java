/*
 * Maps rows of the T_ItemBase table in FsDetect.sqlite to ItemBase objects and back. Writes copy
 * an ItemBase's getters into ContentValues under the column constants. Queries return an
 * ItemBaseCursor, and its getItemBase reads the current row back through the matching setters. The
 * helper never builds or migrates the table, so T_ItemBase must already exist in the file with
 * these column names. Every cursor returned here belongs to the caller, who must close it.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ItemBaseDatabaseHelper extends SQLiteOpenHelper {

    /**
     * ItemHelper uses the same file name, so both helpers open one database file, each through its
     * own helper instance.
     */
    private static final String DB_NAME = "FsDetect.sqlite";
    private static final int VERSION = 1;

    private static final String TABLE_ITEM_BASE = "T_ItemBase";
    /**
     * These constants must match the table's column names exactly. Every read looks them up by
     * name with getColumnIndex, and every write uses them as ContentValues keys.
     */
    private static final String COLUMN_ID = "_id";                         // 编号
    private static final String COLUNM_BVALID = "B_Valid";                 // 是否有效
    private static final String COLUMN_PRINT = "Print";
    private static final String COLUMN_CHARGE = "Charge";
    private static final String COLUMN_CODE = "Code";                      // 项目代码
    private static final String COLUMN_NAME = "Name";                      // 项目名称
    private static final String COLUMN_UNIT = "Unit";                      // 项目单位
    private static final String COLUMN_DILUTED = "Dilute";
    private static final String COLUMN_METHOD = "Method";
    private static final String COLUMN_MESF = "MesF";
    private static final String COLUMN_REFF = "RefF";
    private static final String COLUMN_REF = "Ref";
    private static final String COLUMN_BLANKMAX = "BlankMax";
    private static final String COLUMN_BLANKMSG = "BlankMsg";
    private static final String COLUMN_BLANK = "Blank";
    private static final String COLUMN_BLANKCAL = "BlankCal";
    private static final String COLUMN_NUMRT = "NumRT";
    private static final String COLUMN_RTVALUE = "RTvalue";
    private static final String COLUMN_RTVALUEMIN = "RTvalue_min";
    private static final String COLUMN_TITRATION = "Titration";
    private static final String COLUMN_WAITTIME = "waittime";
    private static final String COLUMN_TESTTIME = "testtime";
    private static final String COLUMN_RESERVE = "Reserve";
    private static final String COLUMN_RESERVEADD = "Reserve_add";
    private static final String COLUMN_TBZ1 = "T_BZ1";
    private static final String COLUMN_TBZ2 = "T_BZ2";
    private static final String COLUMN_IBZ1 = "I_BZ1";
    private static final String COLUMN_IBZ2 = "I_BZ2";
    private static final String COLUMN_BBZ = "B_BZ";

    /**
     * Item Base Cursor
     */
    public static class ItemBaseCursor extends CursorWrapper {
        /**
         * Wraps a cursor from the query methods below. Closing the wrapper closes the wrapped
         * cursor.
         */
        public ItemBaseCursor(Cursor c) {
            super(c);
        }

        /**
         * Get a ItemBase from current row.
         * @return Return ItemBase from current row.
         */
        public ItemBase getItemBase() {
            // A cursor that is not on a row gives null. This happens on an empty result or before
            // moveToFirst has been called, so callers must position the cursor first.
            if (isBeforeFirst() || isAfterLast())
                return null;

            ItemBase itemBase = new ItemBase();

            // Each column is found by name. That works because every query here passes a null
            // column list and so selects all columns; a column missing from the cursor would give
            // index -1.
            long iId = getLong(getColumnIndex(COLUMN_ID));
            itemBase.setiId(iId);

            // B_Valid is handled as text on both read and write, so queryItemBasesByBValid
            // compares it as a string.
            String bValid = getString(getColumnIndex(COLUNM_BVALID));
            itemBase.setbVallid(bValid);

            int print = getInt(getColumnIndex(COLUMN_PRINT));
            itemBase.setPrint(print);

            float charge = getFloat(getColumnIndex(COLUMN_CHARGE));
            itemBase.setCharge(charge);

            String code = getString(getColumnIndex(COLUMN_CODE));
            itemBase.setCode(code);

            String name = getString(getColumnIndex(COLUMN_NAME));
            itemBase.setName(name);

            String unit = getString(getColumnIndex(COLUMN_UNIT));
            itemBase.setUnit(unit);

            float diluted = getFloat(getColumnIndex(COLUMN_DILUTED));
            itemBase.setDiluted(diluted);

            int method = getInt(getColumnIndex(COLUMN_METHOD));
            itemBase.setMethod(method);

            int mesF = getInt(getColumnIndex(COLUMN_MESF));
            itemBase.setMesF(mesF);

            int resF = getInt(getColumnIndex(COLUMN_REFF));
            itemBase.setRefF(resF);

            String ref = getString(getColumnIndex(COLUMN_REF));
            itemBase.setRef(ref);

            float blankMax = getFloat(getColumnIndex(COLUMN_BLANKMAX));
            itemBase.setBlankMax(blankMax);

            int blankMsg = getInt(getColumnIndex(COLUMN_BLANKMSG));
            itemBase.setBlankMsg(blankMsg);

            float blank = getFloat(getColumnIndex(COLUMN_BLANK));
            itemBase.setBlank(blank);

            int blankCal = getInt(getColumnIndex(COLUMN_BLANKCAL));
            itemBase.setBlankCal(blankCal);

            int numRt = getInt(getColumnIndex(COLUMN_NUMRT));
            itemBase.setNumRt(numRt);

            // RTvalue and RTvalue_min are read as doubles, while the other fractional columns use
            // getFloat. Changing a type here must match the setter and the getter that
            // insertItemBase uses.
            double rtValue = getDouble(getColumnIndex(COLUMN_RTVALUE));
            itemBase.setRtValue(rtValue);

            double rtValueMin = getDouble(getColumnIndex(COLUMN_RTVALUEMIN));
            itemBase.setRtValueMin(rtValueMin);

            float titration = getFloat(getColumnIndex(COLUMN_TITRATION));
            itemBase.setTitration(titration);

            long waitTime = getLong(getColumnIndex(COLUMN_WAITTIME));
            itemBase.setWaitTime(waitTime);

            long testTime = getLong(getColumnIndex(COLUMN_TESTTIME));
            itemBase.setTestTime(testTime);

            String reserve = getString(getColumnIndex(COLUMN_RESERVE));
            itemBase.setReserve(reserve);

            String reserveAdd = getString(getColumnIndex(COLUMN_RESERVEADD));
            itemBase.setReserveAdd(reserveAdd);

            String tBz1 = getString(getColumnIndex(COLUMN_TBZ1));
            itemBase.settBz1(tBz1);

            String tBz2 = getString(getColumnIndex(COLUMN_TBZ2));
            itemBase.settBz2(tBz2);

            String iBz1 = getString(getColumnIndex(COLUMN_IBZ1));
            itemBase.setiBz1(iBz1);

            String iBz2 = getString(getColumnIndex(COLUMN_IBZ2));
            itemBase.setiBz2(iBz2);

            String bBz = getString(getColumnIndex(COLUMN_BBZ));
            itemBase.setbBz(bBz);


            return itemBase;
        }
    }

    /**
     * Constructor
     * @param context Context of caller.
     */
    public ItemBaseDatabaseHelper(Context context) {
        // VERSION is fixed at 1 and onCreate and onUpgrade do nothing, so opening the file never
        // changes its schema.
        super(context, DB_NAME, null, VERSION);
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
     * Insert a ItemBase into database.
     * @param itemBase ItemBase to insert.
     * @return The row number has been inserted.
     */
    public long insertItemBase(ItemBase itemBase) {
        // _id is put explicitly, so the caller picks the new row's id instead of leaving it to the
        // database.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, itemBase.getiId());
        cv.put(COLUNM_BVALID, itemBase.getbVallid());
        cv.put(COLUMN_PRINT, itemBase.getPrint());
        cv.put(COLUMN_CHARGE, itemBase.getCharge());
        cv.put(COLUMN_CODE, itemBase.getCode());
        cv.put(COLUMN_NAME, itemBase.getName());
        cv.put(COLUMN_UNIT, itemBase.getUnit());
        cv.put(COLUMN_DILUTED, itemBase.getDiluted());
        cv.put(COLUMN_METHOD, itemBase.getMethod());
        cv.put(COLUMN_MESF, itemBase.getMesF());
        cv.put(COLUMN_REFF, itemBase.getRefF());
        cv.put(COLUMN_REF, itemBase.getRef());
        cv.put(COLUMN_BLANKMAX, itemBase.getBlankMax());
        cv.put(COLUMN_BLANKMSG, itemBase.getBlankMsg());
        cv.put(COLUMN_BLANK, itemBase.getBlank());
        cv.put(COLUMN_BLANKCAL, itemBase.getBlankCal());
        cv.put(COLUMN_NUMRT, itemBase.getNumRt());
        cv.put(COLUMN_RTVALUE, itemBase.getRtValue());
        cv.put(COLUMN_RTVALUEMIN, itemBase.getRtValueMin());
        cv.put(COLUMN_TITRATION, itemBase.getTitration());
        cv.put(COLUMN_WAITTIME, itemBase.getWaitTime());
        cv.put(COLUMN_TESTTIME, itemBase.getTestTime());
        cv.put(COLUMN_RESERVE, itemBase.getReserve());
        cv.put(COLUMN_RESERVEADD, itemBase.getReserveAdd());
        cv.put(COLUMN_TBZ1, itemBase.gettBz1());
        cv.put(COLUMN_TBZ2, itemBase.gettBz2());
        cv.put(COLUMN_IBZ1, itemBase.getiBz1());
        cv.put(COLUMN_IBZ2, itemBase.getiBz2());
        cv.put(COLUMN_BBZ, itemBase.getbBz());
        // SQLiteDatabase.insert returns the new row id, or -1 when the row can't be written, for
        // instance when the _id already exists under a unique constraint. No exception reaches the
        // caller in that case.
        return getWritableDatabase().insert(TABLE_ITEM_BASE, null, cv);
    }

    /**
     * Query ItemBase
     * @param id long, id of item.
     * @return ItemBaseCursor, cursor of queried record.
     */
    public ItemBaseCursor queryItemBase(long id) {
        // The id is passed as a bound argument, so an id of 42 becomes the argument "42". The
        // limit "1" caps the result at one row.
        Cursor wrapped = getReadableDatabase().query(TABLE_ITEM_BASE,
                null,
                COLUMN_ID + " = ?",
                new String[] {String.valueOf(id)},
                null,
                null,
                null,
                "1");
        return new ItemBaseCursor(wrapped);
    }

    /**
     * Query ItemBase
     * @return ItemBaseCursor, cursor of queried record.
     */
    public ItemBaseCursor queryItemBases() {
        // No selection or ordering is given, so all rows come back in whatever order SQLite
        // returns them.
        Cursor wrapped = getReadableDatabase().query(TABLE_ITEM_BASE,
                null, null, null, null, null, null);
        return new ItemBaseCursor(wrapped);
    }

    public ItemBaseCursor queryItemBasesByBValid(String bVallid) {
        // String.valueOf passes a non-null value through unchanged. A null argument becomes the
        // text "null", which does not match a SQL NULL.
        Cursor wrapped = getReadableDatabase().query(TABLE_ITEM_BASE,
                null, COLUNM_BVALID + " = ?", new String[] {String.valueOf(bVallid)}, null, null, null);
        return  new ItemBaseCursor(wrapped);
    }

    /**
     * Update the bValid of a ItemBase.
     * @param itemBase ItemBase to be updated. [目前只对bValid进行了赋值]
     */
    public void updateItemBase(ItemBase itemBase) {
        // Only B_Valid goes into the values, so the other fields of itemBase are ignored. Only the
        // row whose _id matches changes. The updated-row count is dropped, so an unknown id passes
        // silently.
        String id = String.valueOf(itemBase.getiId());
        ContentValues cv = new ContentValues();
        cv.put(COLUNM_BVALID, itemBase.getbVallid());
        getWritableDatabase().update(TABLE_ITEM_BASE, cv,
                COLUMN_ID + " = ?",
                new String[] {id});
    }

    /**
     * Delete a ItemBase from database.
     * @param iId long id. It is to be deleted.
     */
    public void deleteItemBase(long iId) {
        // An absent id deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE_ITEM_BASE,
                COLUMN_ID + " = ?",
                new String[] {String.valueOf(iId)});
    }

    public void emptyTable() {
        // A null where clause deletes every row but leaves the table itself in place.
        getWritableDatabase().delete(TABLE_ITEM_BASE, null, null);
    }
}
