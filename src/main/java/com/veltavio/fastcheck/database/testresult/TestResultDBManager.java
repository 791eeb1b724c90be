/*
 * Gives one shared handle on the test-result database and runs the app's count, clear, insert,
 * query, update and delete operations on `test_result` rows. Rows map to `LocalTestResult`
 * objects, and on read the JSON text in `clothBoardsListStr` is parsed back into a list of
 * `ClothBoards`. Every method runs on the caller's thread against the single `db` field;
 * `TestResultControl` calls `clearData` from its own worker thread. Most write methods catch
 * errors and report them as a false return, while the read methods let query errors propagate.
 */
package com.veltavio.fastcheck.database.testresult;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.google.gson.reflect.TypeToken;
import com.veltavio.fastcheck.AppContext;
import com.veltavio.fastcheck.db.LocalTestResult;
import com.veltavio.fastcheck.jc.ClothBoards;
import com.veltavio.fastcheck.util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class TestResultDBManager {

    /**
     * Created by the first `getInstance` call; later calls return it and ignore the Context they
     * pass.
     */
    private static TestResultDBManager _instance = null;

    private TestResultDBManager(Context content) {
        super();
        int version = TestResultDBHelper.DB_VERSION;
        try {
            // If opening for writing throws, a read-only handle is used instead, and later
            // inserts, updates and deletes then fail.
            this.db = new TestResultDBHelper(content, TestResultDBHelper.DB_NAME, version).getWritableDatabase();
        } catch (SQLiteException sex) {
            this.db = new TestResultDBHelper(content, TestResultDBHelper.DB_NAME, version).getReadableDatabase();
        }

    }

    public static TestResultDBManager getInstance(Context content) {
        if (_instance == null) {
            _instance = new TestResultDBManager(content);
        }
        return _instance;
    }

    /**
     * One handle shared by every method; this class never closes it.
     */
    protected SQLiteDatabase db;

    /**
     * @Title: getDataListSize
     * @Description: 获取检测结果表的记录数
     * @return 记录数
     */
    public int getDataListSize() {
        // COUNT(*) yields a single row, so the loop reads one value; if the query throws, 0 is
        // returned.
        String sql = "select COUNT(*) from " + TestResultDBHelper.TABLE_TEST_RESULT;
        Cursor cursor = null;
        int size = 0;
        try {
            cursor = this.db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                size = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return size;
    }

    public boolean clearAllData() {
        MyLog.i("====清空表数据=====");
        boolean flag = false;
        try {
            // No transaction is used: if the second table's delete throws, the first table has
            // already been emptied, and the method still returns false.
            for (int i = 0; i < TestResultDBHelper.TABLE_NAME.length; i++) {
                this.db.delete(TestResultDBHelper.TABLE_NAME[i], null, null);
            }
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 清空除了检测标准以外的其他数据
     * @return
     */
    public boolean clearData(){
        MyLog.i("====清空表数据=====");
        boolean flag = false;
        try {
            // A null where clause deletes every row; checkStandard is not touched.
            this.db.delete(TestResultDBHelper.TABLE_TEST_RESULT, null, null);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

     public boolean saveTestResult(List<LocalTestResult> results) {
        boolean flag = false;
        // A null list returns false without touching the database. An empty list commits an empty
        // transaction and returns true.
        if (results != null) {
            this.db.beginTransaction();
            try {
                int len = results.size();
                for (int i = 0; i < len; i++) {
                    LocalTestResult  result=  results.get(i);
                    String sql =
                            "insert into " + TestResultDBHelper.TABLE_TEST_RESULT + "(" +
                                    "batchNo, " +
                                    "clothBoardsListStr, " +
                                    "insertTime, " +
                                    "testItem, " +
                                    "testflag, " +
                                    "deviceIndex) " +
                            "values(?,?,?,?,?,?)";
                    // Values are bound in the same order as the column list above; `getTime()`
                    // fills the `insertTime` column.
                    Object[] obj = new Object[]{
                            result.getBatchNo(),
                            result.getClothBoardsListStr(),
                            result.getTime(),
                            result.getTestItem(),
                            result.getFlag(),
                            result.getDeviceIndex()
                    };
                    this.db.execSQL(sql, obj);
                }
                // Reached only when every insert succeeded. Any exception skips it, so
                // `endTransaction` rolls back the whole batch and nothing from this call is
                // stored.
                this.db.setTransactionSuccessful();
                flag = true;
            } catch (Exception e) {
                e.printStackTrace();
                flag = false;
            } finally {
                this.db.endTransaction();
            }
        }
        return flag;
    }

    /**
     * Inserts one row outside any transaction. A null argument throws inside the try and comes
     * back as false.
     */
    public boolean saveTestResult(LocalTestResult result) {
        boolean flag = false;
        Log.i(this.getClass().getPackage().getName(), "----->saveTestResult");
        try {
            String sql =
                    "insert into " + TestResultDBHelper.TABLE_TEST_RESULT + "(" +
                            "batchNo, " +
                            "clothBoardsListStr, " +
                            "insertTime, " +
                            "testItem, " +
                            "testflag, " +
                            "deviceIndex) " +
                            "values(?,?,?,?,?,?)";
            Object[] obj = new Object[]{
                    result.getBatchNo(),
                    result.getClothBoardsListStr(),
                    result.getTime(),
                    result.getTestItem(),
                    result.getFlag(),
                    result.getDeviceIndex()
            };
            this.db.execSQL(sql, obj);
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }



    public boolean isProdcutExsitByProductId(String productid) {
        // Matches the primary-key `id` column against the given string; the result is true when at
        // least one row exists.
        String sql = "select * from " + TestResultDBHelper.TABLE_TEST_RESULT + " where id = ?";
        MyLog.i(sql);
        Cursor cursor = this.db.rawQuery(sql, new String[]{productid});
        cursor.moveToFirst();
        boolean flag = false;
        while (!cursor.isAfterLast()) {
            flag = true;
            cursor.moveToNext();
        }

        if (cursor != null)
            cursor.close();

        return flag;
    }

    /**
     * 获取所有检测结果
     * @return
     */
    public List<LocalTestResult> getTestResultList() {
        List<LocalTestResult> list = new ArrayList<>();
        String sql = "select * from " + TestResultDBHelper.TABLE_TEST_RESULT;
        Cursor cursor = this.db.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocalTestResult  result=  new LocalTestResult();
            // Columns are read by position; only columns 1 to 5 are copied, so objects from this
            // method carry neither the row id nor `deviceIndex`.
            result.setBatchNo(cursor.getInt(1));
            result.setClothBoardsListStr(cursor.getString(2));
            result.setTime(cursor.getLong(3));
            result.setTestItem(cursor.getString(4));
            result.setFlag(cursor.getInt(5));
            // fastjson parses the stored JSON text into a list, using the Gson TypeToken only to
            // supply the generic `List<ClothBoards>` type.
            List<ClothBoards> updateProductList = JSON.parseObject(result.getClothBoardsListStr(), new TypeToken<List<ClothBoards>>() {}.getType());
            result.setClothBoardsList(updateProductList);
            list.add(result);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }

    /**
     * 获取符合条件的检测结果
     * @param deviceIndex
     * @param testflag
     * @return
     */
    public List<LocalTestResult> getTestResultList(int deviceIndex, int testflag) {
        List<LocalTestResult> list = new ArrayList<>();
        // Both integers are concatenated into the SQL. For example, deviceIndex 2 and testflag 1
        // give `where testflag = 1 and deviceIndex = 2`. Only rows matching both values are
        // returned.
        String sql = "select * from " + TestResultDBHelper.TABLE_TEST_RESULT + " where testflag = " + testflag + " and deviceIndex = " + deviceIndex;
        Cursor cursor = this.db.rawQuery(sql, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            LocalTestResult  result=  new LocalTestResult();
            // Unlike the unfiltered list, this copies `id` and `deviceIndex`, so results from here
            // can be passed to `updateTestResult` or `deleteTestResult`.
            result.setId(cursor.getInt(0));
            result.setBatchNo(cursor.getInt(1));
            result.setClothBoardsListStr(cursor.getString(2));
            result.setTime(cursor.getLong(3));
            result.setTestItem(cursor.getString(4));
            result.setFlag(cursor.getInt(5));
            result.setDeviceIndex(cursor.getInt(6));
            List<ClothBoards> updateProductList = JSON.parseObject(result.getClothBoardsListStr(), new TypeToken<List<ClothBoards>>() {}.getType());
            result.setClothBoardsList(updateProductList);
            list.add(result);
            cursor.moveToNext();
        }

        cursor.close();
        return list;
    }

    /**
     * 修改检测结果状态
     * @param result
     * @return
     */
    public boolean updateTestResult(LocalTestResult result) {
        Log.i(this.getClass().getPackage().getName(), "----->updateTestResult");
        Log.i(this.getClass().getPackage().getName(), "----->" + result.getBatchNo());
        Log.i(this.getClass().getPackage().getName(), "----->" + result.getFlag());
        Log.i(this.getClass().getPackage().getName(), "----->" + result.getTestItem());
        Log.i(this.getClass().getPackage().getName(), "----->" + result.getDeviceIndex());
        ContentValues values = new ContentValues();
        values.put("batchNo", result.getBatchNo());
        values.put("clothBoardsListStr", result.getClothBoardsListStr());
        values.put("insertTime", Long.valueOf(result.getTime()));
        values.put("testItem", result.getTestItem());
        values.put("testflag", result.getFlag());
        values.put("deviceIndex", result.getDeviceIndex());
        String whereClause = "id=?";
        String[] whereArgs = { result.getId()+"" };
        // Rewrites every column of the row whose id equals `result.getId()`. If no row has that
        // id, 0 rows change and nothing is inserted.
        int effectline = this.db.updateWithOnConflict(TestResultDBHelper.TABLE_TEST_RESULT, values, whereClause, whereArgs,
                SQLiteDatabase.CONFLICT_REPLACE);
        Log.i(this.getClass().getPackage().getName(), "----->result:" + effectline);
        // The affected-row count is only logged; the caller gets true even when no row was
        // updated.
        return true;
    }

    /**
     * 删除检测结果
     * @param id
     * @return 成功 失败
     */
    public boolean deleteTestResult(String id) {
        Log.i("com.veltavio", "---------->" + id);
        boolean flag = true;
        String whereClause = "id=?";
        String[] whereArgs = { id };
        // A false return, together with the toast, means no row had this id; an id that matches
        // one or more rows returns true.
        int row = this.db.delete(TestResultDBHelper.TABLE_TEST_RESULT, whereClause, whereArgs);
        if (row <= 0) {
            AppContext.showToast("数据删除失败");
            flag = false;
        }
        return flag;
    }

    public boolean deleteProductListById(String[] productIds) {
        boolean flag = true;
        // A null or empty array returns false without opening a transaction.
        if (productIds != null && productIds.length != 0) {
            this.db.beginTransaction();
            try {
                for (String productID : productIds) {
                    String whereClause = "id = ?";
                    String[] whereArgs = { productID };
                    int row = this.db.delete(TestResultDBHelper.TABLE_TEST_RESULT, whereClause, whereArgs);
                    if (row <= 0) {
                        // Returns without marking the transaction successful, which rolls back deletes
                        // already made for earlier ids.
                        return false;
                    }
                }
                // Reached only when every id deleted at least one row, so the deletes are
                // committed together and the method returns true.
                this.db.setTransactionSuccessful();
            } finally {
                this.db.endTransaction();
            }
        } else {
            flag = false;
        }
        return flag;
    }

}
