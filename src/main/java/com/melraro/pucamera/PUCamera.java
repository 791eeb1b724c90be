/*
 * Defines the pu_camera SQLite table and creates it. Its columns are an auto-increment _id key
 * from BaseColumns, three text columns capped at 48 characters and two float coordinates. Three
 * integer columns follow, with the parent-node and group names taken from PUGroup, and then an
 * online flag that defaults to 0.
 */
package com.melraro.pucamera;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class PUCamera implements BaseColumns
{
	public static final String TABLE_NAME = "pu_camera";
	
	public static String COL_CAMERA_PUID = "puid";
	public static final String COL_CAMERA_NAME = "name";
	public static final String COL_CAMERA_DESC = "desc";
	public static String COL_CAMERA_IDX = "camera_idx";
	public static final String COL_CAMERA_LNG = "lng";
	public static final String COL_CAMERA_LAT = "lat";
	public static final String COL_PARENT_NODE_ID = PUGroup.COL_PARENT_NODE_ID;
	public static final String COL_GROUP_ID = PUGroup.COL_GROUP_ID;
	public static String COL_ONLINE = "online";
	
	public static void createTable(SQLiteDatabase db)
	{
		// The statement has no IF NOT EXISTS, so it throws when pu_camera already exists and must
		// run only against a database without that table.
		db.execSQL(String.format("CREATE TABLE %s("
				+ "%s INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "%s VARCHAR(%d) ,"
				+ "%s VARCHAR(%d) ,"
				+ "%s VARCHAR(%d) ,"
				+ "%s float ,"
				+ "%s float ,"
				+ "%s INTEGER ,"
				+ "%s INTEGER ,"
				+ "%s INTEGER ,"
				+ "%s tinyint(1) default 0)", TABLE_NAME, _ID, 
				COL_CAMERA_PUID, 48,
				COL_CAMERA_NAME, 48,
				COL_CAMERA_DESC, 48,
				COL_CAMERA_LNG, 
				COL_CAMERA_LAT, 
				COL_CAMERA_IDX,
				COL_PARENT_NODE_ID,
				COL_GROUP_ID, 
				COL_ONLINE));
	}
}
