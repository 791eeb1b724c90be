/*
 * Defines the SQLite file with two tables, `test_result` for stored test results and
 * `checkStandard` for inspection standards, and builds them when the file is first created.
 * `TABLE_NAME` and the create-SQL arrays list both tables in the same order. `TestResultDBManager`
 * uses these names for all its queries.
 */
package com.veltavio.fastcheck.database.testresult;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TestResultDBHelper extends SQLiteOpenHelper {
    public static final int DB_VERSION = 1;



    private SQLiteDatabase myDataBase = null;

    /**
     * Every helper built with this name opens the same database file, so the read-only fallback in
     * `TestResultDBManager` reaches the same tables.
     */
    public static final String DB_NAME = "DB_TEST_RESULT.db";


    public static final String TABLE_CHECKSTANDARD = "checkStandard";//检验标准

    /**
     *检验标准表
     */
    private static final String TABLE_SQL_CREATE_CHECKSTANDARD = "CREATE TABLE IF NOT EXISTS `" + TABLE_CHECKSTANDARD + "` (" + "`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "`batchNo` INTEGER," + "`itemName` VARCHAR, " + "`time` INTEGER, " + "`checkStandardTxt` VARCHAR, "
            + "`checkStandardValue` VARCHAR, " + "`sampleName` VARCHAR)";


    /**
     * Column order here (id, batchNo, clothBoardsListStr, insertTime, testItem, testflag,
     * deviceIndex) is relied on by the positional `cursor.getX(0..6)` reads in
     * `TestResultDBManager`; inserting a column before the others would shift those indexes.
     */
    public static final String TABLE_TEST_RESULT = "test_result";//检测结果

    private static final String TABLE_SQL_CREATE_TEST_RESULT = "CREATE TABLE IF NOT EXISTS `" + TABLE_TEST_RESULT + "` (" + "`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "`batchNo` INTEGER," + "`clothBoardsListStr` VARCHAR, " + "`insertTime` VARCHAR, "
            + "`testItem` VARCHAR NOT NULL, "
            + "`testflag` INTEGER, " + "`deviceIndex` INTEGER)";

    private static final String[] CREATE_TABLE_SQLS = new String[] {TABLE_SQL_CREATE_TEST_RESULT, TABLE_SQL_CREATE_CHECKSTANDARD};

    public static final String[] TABLE_NAME = {TABLE_TEST_RESULT, TABLE_CHECKSTANDARD};

    private static final String[] ON_CREATE_SQLS = new String[]{TABLE_SQL_CREATE_TEST_RESULT, TABLE_SQL_CREATE_CHECKSTANDARD};


    public TestResultDBHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One try wraps the whole loop, so the first failing statement stops it. For example, if
        // creating `test_result` throws, `checkStandard` is not created either, and the error is
        // only printed.
        try {
            for (int i = 0; i < ON_CREATE_SQLS.length; i++) {
                db.execSQL(ON_CREATE_SQLS[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }



    /**
     * For any oldVersion below 8, both tables are dropped and recreated empty, so every row is
     * lost, checkStandard data included. For example, oldVersion 7 runs two DROPs and then two
     * CREATEs, while oldVersion 8 or higher changes nothing.
     */
    private void updateData8(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 8) {
            try {

                for (int i = 0; i < TABLE_NAME.length; i++) {
                    String sql = "drop table if exists " + TABLE_NAME[i];
                    db.execSQL(sql);
                }

                try {

                    for (int i = 0; i < CREATE_TABLE_SQLS.length; i++) {
                        db.execSQL(CREATE_TABLE_SQLS[i]);

                    }

                } catch (Exception e) {
                    e.printStackTrace();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void updateData9(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            updateData8(db, oldVersion, newVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateData8(db, oldVersion, newVersion);//初始化数据库结构
    }

}
