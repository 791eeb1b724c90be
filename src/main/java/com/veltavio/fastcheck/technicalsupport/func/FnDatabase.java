/*
 * Routes generic read and write calls, keyed by a class token, to the manager that each database
 * type gets from its static get(c). getAll and get use else-if chains and return null for a type
 * they do not handle. insert, delete and update use independent ifs, so an unhandled type does
 * nothing. The handled types differ: getAll and update have no Detect branch. Ratio calls have
 * their own methods because RatioManager is obtained per channel number string.
 */
package com.veltavio.fastcheck.technicalsupport.func;

import android.content.Context;

import com.veltavio.fastcheck.database.DetectManager;
import com.veltavio.fastcheck.database.Item;
import com.veltavio.fastcheck.database.ItemManager;
import com.veltavio.fastcheck.database.RatioManager;
import com.veltavio.fastcheck.database.ResultUnitManager;
import com.veltavio.fastcheck.database.Sample;
import com.veltavio.fastcheck.database.SampleClassManager;
import com.veltavio.fastcheck.database.SampleManager;
import com.veltavio.fastcheck.database.SourceManager;
import com.veltavio.fastcheck.technicalsupport.Detect;
import com.veltavio.fastcheck.technicalsupport.Ratio;
import com.veltavio.fastcheck.technicalsupport.ResultUnit;
import com.veltavio.fastcheck.technicalsupport.SampleClass;
import com.veltavio.fastcheck.technicalsupport.Source;

public class FnDatabase {

	/**
	 * Handles Item, Sample, SampleClass, Source and ResultUnit; any other class, Detect included,
	 * gives null, which ActItem turns into an empty list.
	 */
	public Object getAll(Context c, Class<?> type) {
		if (type == Item.class)
			return (Object) (ItemManager.get(c).getAll());
		else if (type == Sample.class)
			return (Object) (SampleManager.get(c).getAll());
		else if (type == SampleClass.class)
			return (Object) (SampleClassManager.get(c).getAll());
		else if (type == Source.class)
			return (Object) (SourceManager.get(c).getAll());
		else if (type == ResultUnit.class)
			return (Object) (ResultUnitManager.get(c).getAll());
		return null;
	}

	/**
	 * Same dispatch as getAll, plus Detect; the returned object must be cast back by the caller.
	 */
	public Object get(Context c, Class<?> type, long id) {
		if (type == Item.class)
			return (Object) (ItemManager.get(c).get(id));
		else if (type == Sample.class)
			return (Object) (SampleManager.get(c).get(id));
		else if (type == SampleClass.class)
			return (Object) (SampleClassManager.get(c).get(id));
		else if (type == Source.class)
			return (Object) (SourceManager.get(c).get(id));
		else if (type == Detect.class)
			return (Object) (DetectManager.get(c).get(id));
		else if (type == ResultUnit.class)
			return (Object) (ResultUnitManager.get(c).get(id));
		return null;
	}

	/**
	 * obj must be an instance of the class passed as type, or the cast in the matching branch
	 * throws ClassCastException.
	 */
	public void insert(Context c, Class<?> type, Object obj) {
		if (type == Item.class)
			ItemManager.get(c).insert((com.veltavio.fastcheck.database.Item) obj);
		if (type == Sample.class)
			SampleManager.get(c).insert((Sample) obj);
		if (type == SampleClass.class)
			SampleClassManager.get(c).insert((SampleClass) obj);
		if (type == Source.class)
			SourceManager.get(c).insert((Source) obj);
		if (type == Detect.class)
			DetectManager.get(c).insert((Detect) obj);
		if (type == ResultUnit.class)
			ResultUnitManager.get(c).insert((ResultUnit) obj);
	}

	/**
	 * Same casting rule as insert; the class token alone picks the manager.
	 */
	public void delete(Context c, Class<?> type, Object obj) {
		if (type == Item.class)
			ItemManager.get(c).delete((Item) obj);
		if (type == Sample.class)
			SampleManager.get(c).delete((Sample) obj);
		if (type == SampleClass.class)
			SampleClassManager.get(c).delete((SampleClass) obj);
		if (type == Source.class)
			SourceManager.get(c).delete((Source) obj);
		if (type == Detect.class)
			DetectManager.get(c).delete((Detect) obj);
		if (type == ResultUnit.class)
			ResultUnitManager.get(c).delete((ResultUnit) obj);
	}

	/**
	 * No Detect branch, so passing Detect.class returns without any change.
	 */
	public void update(Context c, Class<?> type, Object obj) {
		if (type == Item.class)
			ItemManager.get(c).update((Item) obj);
		if (type == Sample.class)
			SampleManager.get(c).update((Sample) obj);
		if (type == SampleClass.class)
			SampleClassManager.get(c).update((SampleClass) obj);
		if (type == Source.class)
			SourceManager.get(c).update((Source) obj);
		if (type == ResultUnit.class)
			ResultUnitManager.get(c).update((ResultUnit) obj);
	}

	/**
	 * Looks a Sample up by name directly on SampleManager, with no class-token dispatch.
	 */
	public Sample getSampleByName(Context c, String sampleName) {
		return SampleManager.get(c).getByName(sampleName);
	}

	//以下是定标和出结果需要的函数
	// 获取全部Ratio
	public Object getAllRatio(Context c, String channelNo) {
		// channelNo picks which RatioManager is used; FnMath passes null for coefficients shared
		// by all channels and "1", "2", and so on for per-channel coefficients.
		return (Object) (RatioManager.get(c, channelNo).getAll());
	}
	// 根据id找到对应的Ratio
	public Object getRatio(Context c, String channelNo, long id) {		
			return (Object) (RatioManager.get(c, channelNo).get(id));
	}
	// 添加Ratio
	public void insertRatio(Context c, String channelNo, Object obj) {
			// obj must be a Ratio; the same cast applies in deleteRatio and updateRatio.
			RatioManager.get(c, channelNo).insert((Ratio) obj);
	}
	// 删除Ratio
	public void deleteRatio(Context c, String channelNo, Object obj) {
			RatioManager.get(c, channelNo).delete((Ratio) obj);
	}
	// 更新Ratio
	public void updateRatio(Context c, String channelNo, Object obj) {
			RatioManager.get(c, channelNo).update((Ratio) obj);
	}

}
