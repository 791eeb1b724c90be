/*
 * Stores and reads detection records in one table of a local SQLite file. insert and delete write
 * through the writable database. querySome and query return a DetectCursor, which the caller moves
 * to a row and turns into a Detect with getDetect. The column constants are shared by insert, the
 * query filters and getDetect, so renaming one changes all three paths at once.
 */
package com.veltavio.fastcheck.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltavio.fastcheck.technicalsupport.Detect;

public class DetectHelper extends SQLiteOpenHelper{
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file, and raising it makes the
	 * framework call onUpgrade on the next open.
	 */
	private static final int VERSION = 1;
	private static final String DB = "FsDetect.sqlite";
	private static final String TABLE = "t_detect";
	
	/**
	 * insert never puts this column, so a new row gets its id from the table itself. delete, query
	 * and getDetect use it as the key.
	 */
	private static final String COLUMN_ID = "id";
	private static final String COLUMN_NO = "no";
	private static final String COLUMN_CHANNEL = "channel";
	private static final String COLUMN_ITEM = "item";
	private static final String COLUMN_ITEMEN = "itemEn";
	private static final String COLUMN_SAMPLE = "sample";
	private static final String COLUMN_SAMPLECLASS = "sampleClass";
	private static final String COLUMN_SOURCE = "source";
	private static final String COLUMN_SOURCEPIC = "sourcePic";
	private static final String COLUMN_ABS1 = "abs1";
	private static final String COLUMN_ABS2 = "abs2";
	private static final String COLUMN_RESULTDL = "resultDl";
	private static final String COLUMN_RESULTDX = "resultDx";
	private static final String COLUMN_RESULTUNIT = "resultUnit";
	private static final String COLUMN_DETECTPLACE = "detectPlace";
	private static final String COLUMN_DETECTTIME = "detectTime";
	private static final String COLUMN_DETECTUNIT = "detectUnit";
	private static final String COLUMN_OPERATOR = "operator";
	private static final String COLUMN_REAGENT = "reagent";
	private static final String COLUMN_REAGENTCOP = "reagentCop";
	private static final String COLUMN_INSTRUMENT = "instrument";
	private static final String COLUMN_INSTRUMENTCOP = "instrumentCop";
	
	public DetectHelper(Context context) {
		super(context, DB, null, VERSION);

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Copies every Detect field except the id into ContentValues and inserts one row. It returns
	 * SQLiteDatabase.insert's result: the new row ID, or -1 if the insert failed.
	 */
	public long insert(Detect detect){
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_NO, detect.getNo());
		cv.put(COLUMN_CHANNEL, detect.getChannel());
		cv.put(COLUMN_ITEM, detect.getItem());
		cv.put(COLUMN_ITEMEN, detect.getItemEn());
		cv.put(COLUMN_SAMPLE, detect.getSample());
		cv.put(COLUMN_SAMPLECLASS, detect.getSampleClass());
		cv.put(COLUMN_SOURCE, detect.getSource());
		cv.put(COLUMN_SOURCEPIC, detect.getSourcePic());
		cv.put(COLUMN_ABS1, detect.getAbs1());
		cv.put(COLUMN_ABS2, detect.getAbs2());
		cv.put(COLUMN_RESULTDL, detect.getResultDl());
		cv.put(COLUMN_RESULTDX, detect.getResultDx());
		cv.put(COLUMN_RESULTUNIT, detect.getResultUnit());
		cv.put(COLUMN_DETECTPLACE, detect.getDetectPlace());
		cv.put(COLUMN_DETECTTIME, detect.getDetectTime());
		cv.put(COLUMN_DETECTUNIT, detect.getDetectUnit());
		cv.put(COLUMN_OPERATOR, detect.getOperator());
		cv.put(COLUMN_REAGENT, detect.getReagent());
		cv.put(COLUMN_REAGENTCOP, detect.getReagentCop());
		cv.put(COLUMN_INSTRUMENT, detect.getInstrument());
		cv.put(COLUMN_INSTRUMENTCOP, detect.getInstrumentCop());
		return getWritableDatabase().insert(TABLE, null, cv);
	}
	
	/**
	 * Binds the id as a string argument. The row count that delete returns is dropped, so an
	 * unknown id passes without notice.
	 */
	public void delete(long id){
		String whereClause = COLUMN_ID + " = ?";
		String[] whereArgs = new String[]{String.valueOf(id)};
		getWritableDatabase().delete(TABLE, whereClause, whereArgs);
	}

	/**
	 * A blank resultDx (empty or only spaces, e.g. "  ") gives a time-range query with two
	 * arguments. Any other value, e.g. "1", adds resultDx = ? as the first of three arguments.
	 * getResultDx must not return null, since trim is called on it, and both time bounds are
	 * inclusive.
	 */
	public DetectCursor querySome(QueryDetectFilter filter){
		String selection = "";
		String[] selectionArgs;
		if(filter.getResultDx().trim().length() == 0){
			selection = "detectTime >= ? and detectTime <= ?";
			selectionArgs = new String[]{filter.getStartDate(), filter.getEndDate()};
		}else{
			selection = "resultDx = ? and detectTime >= ? and detectTime <= ?";
			selectionArgs = new String[]{filter.getResultDx(), filter.getStartDate(), filter.getEndDate()};
		}
		// A null column list selects every column, which getDetect needs. Rows come back in
		// descending detectTime order.
		Cursor cursor = getReadableDatabase().query(TABLE, 
				null, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				"detectTime desc ");
		return new DetectCursor(cursor);
	}
	
	/**
	 * The limit "1" caps the cursor at one row, and an unknown id gives an empty cursor.
	 */
	public DetectCursor query(long id){
		String whereClause = COLUMN_ID + " = ?";
		String[] whereArgs = new String[]{String.valueOf(id)};
		Cursor cursor = getReadableDatabase().query(TABLE, 
				null, 
				whereClause, 
				whereArgs, 
				null, 
				null, 
				null,
				"1");
		return new DetectCursor(cursor);
	}
	
	/**
	 * Adds no movement of its own, so the caller positions the cursor before reading and closes it
	 * when done.
	 */
	public static class DetectCursor extends CursorWrapper{

		public DetectCursor(Cursor cursor) {
			super(cursor);
		}
		
		/**
		 * Returns null when the cursor is not on a row, e.g. before moveToFirst or after the last
		 * moveToNext. Otherwise it reads each column by name, taking resultDl as a double,
		 * resultDx as an int and all other columns except id as strings.
		 */
		public Detect getDetect(){
			if(isBeforeFirst() || isAfterLast())
				return null;
			Detect detect = new Detect();
			detect.setId(getLong(getColumnIndex(COLUMN_ID)));
			detect.setNo(getString(getColumnIndex(COLUMN_NO)));
			detect.setChannel(getString(getColumnIndex(COLUMN_CHANNEL)));
			detect.setItem(getString(getColumnIndex(COLUMN_ITEM)));
			detect.setItemEn(getString(getColumnIndex(COLUMN_ITEMEN)));
			detect.setSample(getString(getColumnIndex(COLUMN_SAMPLE)));
			detect.setSampleClass(getString(getColumnIndex(COLUMN_SAMPLECLASS)));
			detect.setSource(getString(getColumnIndex(COLUMN_SOURCE)));
			detect.setSourcePic(getString(getColumnIndex(COLUMN_SOURCEPIC)));
			detect.setAbs1(getString(getColumnIndex(COLUMN_ABS1)));
			detect.setAbs2(getString(getColumnIndex(COLUMN_ABS2)));
			detect.setResultDl(getDouble(getColumnIndex(COLUMN_RESULTDL)));
			detect.setResultDx(getInt(getColumnIndex(COLUMN_RESULTDX)));
			detect.setResultUnit(getString(getColumnIndex(COLUMN_RESULTUNIT)));
			detect.setDetectPlace(getString(getColumnIndex(COLUMN_DETECTPLACE)));
			detect.setDetectTime(getString(getColumnIndex(COLUMN_DETECTTIME)));
			detect.setDetectUnit(getString(getColumnIndex(COLUMN_DETECTUNIT)));
			detect.setOperator(getString(getColumnIndex(COLUMN_OPERATOR)));
			detect.setReagent(getString(getColumnIndex(COLUMN_REAGENT)));
			detect.setReagentCop(getString(getColumnIndex(COLUMN_REAGENTCOP)));
			detect.setInstrument(getString(getColumnIndex(COLUMN_INSTRUMENT)));
			detect.setInstrumentCop(getString(getColumnIndex(COLUMN_INSTRUMENTCOP)));
			return detect;
		}
	}
}
