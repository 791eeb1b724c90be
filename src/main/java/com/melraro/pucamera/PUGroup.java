/*
 * Names the pu_group table and its columns for PUCameraHelper, and carries a group's row id and
 * name back to callers.
 */
package com.melraro.pucamera;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * A cached group or group node of the platform's camera groups (a row of pu_group). Every row of
 * one user's cache carries the id of that cache's root row in COL_GROUP_ID; the root itself has
 * no parent (COL_PARENT_NODE_ID -1). COL_INDEX keeps the platform's own index of the group ("index"
 * or "index-node"; null for the root), by which a group keeps its row id from one sync to the next.
 */
public class PUGroup implements BaseColumns {

    public static final String TABLE_NAME = "pu_group";

    public static final String COL_NAME = "name";
    public static final String COL_PARENT_NODE_ID = "parent_node_id";
    public static final String COL_GROUP_ID = "group_id";
    public static final String COL_USER = "user";
    public static final String COL_INDEX = "group_index";

    private final int mIdx;
    private final String mName;

    /**
     * A plain value object; it never reads or writes the table itself.
     */
    public PUGroup(int idx, String name) {
        mIdx = idx;
        mName = name;
    }

    public int getIdx() {
        return mIdx;
    }

    public String getName() {
        return mName;
    }

    /**
     * Because _ID is AUTOINCREMENT, an id freed by a deleted group is not given to a new one. A
     * re-synced group keeps its id only because PUCameraHelper passes the id explicitly. SQLite
     * does not enforce the VARCHAR lengths.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s("
                + "%s INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "%s VARCHAR(%d) ,"
                + "%s INTEGER ,"
                + "%s INTEGER ,"
                + "%s VARCHAR(%d) ,"
                + "%s VARCHAR(%d))", TABLE_NAME, _ID,
                COL_NAME, 48,
                COL_PARENT_NODE_ID,
                COL_GROUP_ID,
                COL_USER, 48,
                COL_INDEX, 48));
    }
}
