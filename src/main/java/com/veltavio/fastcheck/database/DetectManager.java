/*
 * Gives the app one shared entry point for detection records: a lazily created singleton that
 * holds a DetectHelper. Its methods walk and close the helper's cursors and return plain Detect
 * objects or lists.
 */
package com.veltavio.fastcheck.database;

import android.content.Context;

import com.veltavio.fastcheck.technicalsupport.Detect;

import java.util.ArrayList;

public class DetectManager {
	private Context context;
	private DetectHelper helper;
	private static DetectManager manager;
	
	/**
	 * Keeps the application context rather than the caller's, so the singleton does not hold on to
	 * a short-lived context.
	 */
	public static DetectManager get(Context context){
		if(manager == null){
			manager = new DetectManager(context.getApplicationContext());
		}
		return manager;
	}
	
	private DetectManager(Context context){
		this.context = context;
		this.helper = new DetectHelper(this.context);
	}
	
	
	public ArrayList<Detect> getSome(QueryDetectFilter filter){
		ArrayList<Detect> list = new ArrayList<Detect>();
		DetectHelper.DetectCursor cursor = helper.querySome(filter);
		// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			list.add(cursor.getDetect());
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}
	
	public Detect get(long id){
		DetectHelper.DetectCursor cursor = helper.query(id);
		cursor.moveToFirst();
		if(cursor.isAfterLast()){
			cursor.close();
			return null;
		}
		Detect detect = cursor.getDetect();
		cursor.close();
		return detect;
	}
	
	public long insert(Detect detect){
		return helper.insert(detect);
	}
	
	public void delete(Detect detect){
		helper.delete(detect.getId());
	}
}
