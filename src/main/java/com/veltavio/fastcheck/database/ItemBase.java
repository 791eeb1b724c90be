/*
 * Maps one detection item record from a JSONObject into typed fields and exposes them through
 * getters and setters. The parsing constructor reads every key named by the JSON_ strings in a
 * single pass, using the org.json getter that matches each field's type. The no-argument
 * constructor leaves all fields at Java defaults for the setters to fill. Within this class, the
 * key strings are used only by the parsing constructor, and nothing writes the fields back to
 * JSON.
 */
package com.veltavio.fastcheck.database;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemBase {

	/**
	 * The key names are package-access instance fields, not static constants. Each ItemBase
	 * therefore carries its own copies, and they can only be reached through an instance.
	 */
	String JSON_ID = "id";                      //Item id
	
	/**
	 * This key fills the field bVallid, which is read through getbVallid.
	 */
	String JSON_B_VALID = "bValid";
	String JSON_PRINT = "print";                //打印控制位
	String JSON_CHARGE = "charge";              //收费
	String JSON_CODE = "code";                  //项目代码
	String JSON_NAME = "name";                  //检测项目名称
	String JSON_UNIT = "unit";                  //单位
	String JSON_DILUTED = "diluted";            //稀释倍数
	String JSON_METHOD = "method";              //检测方法
	String JSON_MES_F = "mesF";                 //测试波长
	String JSON_REF_F = "refF";                 //主波长
	String JSON_REF = "ref";                    //提示信息
	String JSON_BLANK_MAX = "blankMax";         //空白值最大极限
	String JSON_BLANK_MSG = "blankMsg";         //空白最大限制提示方式
	String JSON_BLANK = "blank";                //空白值
	String JSON_BLANK_CAL = "blankCal";         //是否计算空白值
	String JSON_NUM_RT = "numRt";               //反应时间点个数
	String JSON_RT_VALUE = "rtValue";           //反应时间点1-10
	String JSON_RT_VALUE_MIN = "rtValueMin";    //当测试波长不为0时,该参数应用
	String JSON_TITRATION = "titration";        //单项名称滴定度
	String JSON_WAIT_TIME = "waitTime";         //等待时间
	String JSON_TEST_TIME = "testTime";         //测试时间
	String JSON_RESERVE = "reserve";            //间隔检测项目
	String JSON_RESERVE_ADD = "reserveAdd";     //增加检测项
	String JSON_TBZ1 = "tBz1";
	String JSON_TBZ2 = "tBz2";
	String JSON_IBZ1 = "iBz1";
	String JSON_IBZ2 = "iBz2";
	String JSON_BBZ = "bBz";

	/**
	 * Parsed with getLong and exposed through getiId and setiId.
	 */
	private long id;
	/**
	 * Kept as the string read by getString, not converted to a boolean.
	 */
	private String bVallid;                //有效位
	private int print;                       //打印控制位
	private double charge;                   //收费
	private String code;                   //项目代码
	private String name;                   //检测项目名称
	private String unit;                   //单位
	private double diluted;                  //稀释倍数
	private int method;                      //检测方法
	private int mesF;                      //测试波长
	private int refF;                      //主波长
	private String ref;                  //提示信息
	private double blankMax;                 //空白值最大级限
	private int blankMsg;                    //空白最大限制提示方式
	private double blank;                    //空白值
	private int blankCal;                    //是否计算空白
	private int numRt;                      //反应时间点个数
	private double rtValue;                  //反应时间点1-10
	private double rtValueMin;               //当测试波长不为0时,该参数应用
	private double titration;                //单项名称滴定度
	private long waitTime;                    //等待时间
	private long testTime;                   //测试时间
	private String reserve;                //间隔检测项目
	private String reserveAdd;               //增加数据
	private String tBz1;
	private String tBz2;
	private String iBz1;
	private String iBz2;
	private String bBz;
	
	/**
	 * Each getX call throws JSONException when its key is missing or its value cannot be
	 * converted. One absent or malformed field therefore aborts the whole object rather than
	 * leaving that field at its default. The order of the reads does not matter, because each one
	 * sets a separate field.
	 */
	public ItemBase(JSONObject jsonObject) throws JSONException{
		id = jsonObject.getLong(JSON_ID);
		bVallid = jsonObject.getString(JSON_B_VALID);
		print = jsonObject.getInt(JSON_PRINT);
		charge = jsonObject.getDouble(JSON_CHARGE);
		code = jsonObject.getString(JSON_CODE);
		name = jsonObject.getString(JSON_NAME);
		unit = jsonObject.getString(JSON_UNIT);
		// getDouble accepts a JSON number or a numeric string, e.g. 2.5 or "2".
		diluted = jsonObject.getDouble(JSON_DILUTED);
		// getInt also accepts a double or a numeric string and truncates toward zero, e.g. 3.9
		// gives 3.
		method = jsonObject.getInt(JSON_METHOD);
		mesF = jsonObject.getInt(JSON_MES_F);
		refF = jsonObject.getInt(JSON_REF_F);
		ref = jsonObject.getString(JSON_REF);
		blankMax = jsonObject.getDouble(JSON_BLANK_MAX);
		blankMsg = jsonObject.getInt(JSON_BLANK_MSG);
		blank = jsonObject.getDouble(JSON_BLANK);
		blankCal = jsonObject.getInt(JSON_BLANK_CAL);
		numRt = jsonObject.getInt(JSON_NUM_RT);
		rtValue = jsonObject.getDouble(JSON_RT_VALUE);
		rtValueMin = jsonObject.getDouble(JSON_RT_VALUE_MIN);
		titration = jsonObject.getDouble(JSON_TITRATION);
		// waitTime and testTime are read as longs, with the same conversion rules as getInt.
		waitTime = jsonObject.getLong(JSON_WAIT_TIME);
		testTime = jsonObject.getLong(JSON_TEST_TIME);
		// getString turns any non-string value into its text form, so a number under these keys is
		// still accepted.
		reserve = jsonObject.getString(JSON_RESERVE);
		reserveAdd = jsonObject.getString(JSON_RESERVE_ADD);
		tBz1 = jsonObject.getString(JSON_TBZ1);
		tBz2 = jsonObject.getString(JSON_TBZ2);
		iBz1 = jsonObject.getString(JSON_IBZ1);
		iBz2 = jsonObject.getString(JSON_IBZ2);
		bBz = jsonObject.getString(JSON_BBZ);
	}
	
	/**
	 * Leaves strings null and numbers 0, since no key is read. Callers fill the object through the
	 * setters.
	 */
	public ItemBase(){}

	/**
	 * Returns the id parsed from the "id" key or set by setiId.
	 */
	public long getiId() {
		return id;
	}

	public void setiId(long id) {
		this.id = id;
	}

	public int getPrint() {
		return print;
	}

	public void setPrint(int print) {
		this.print = print;
	}

	public double getCharge() {
		return charge;
	}

	public void setCharge(double charge) {
		this.charge = charge;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public double getDiluted() {
		return diluted;
	}

	public void setDiluted(double diluted) {
		this.diluted = diluted;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int getMesF() {
		return mesF;
	}

	public void setMesF(int mesF) {
		this.mesF = mesF;
	}

	public int getRefF() {
		return refF;
	}

	/**
	 * The parameter is named resF, but the value is stored in refF and read back by getRefF.
	 */
	public void setRefF(int resF) {
		this.refF = resF;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public double getBlankMax() {
		return blankMax;
	}

	public void setBlankMax(double blankMax) {
		this.blankMax = blankMax;
	}

	public int getBlankMsg() {
		return blankMsg;
	}

	public void setBlankMsg(int blankMsg) {
		this.blankMsg = blankMsg;
	}

	public double getBlank() {
		return blank;
	}

	public void setBlank(double blank) {
		this.blank = blank;
	}

	public int getBlankCal() {
		return blankCal;
	}

	public void setBlankCal(int blankCal) {
		this.blankCal = blankCal;
	}

	public int getNumRt() {
		return numRt;
	}

	public void setNumRt(int numRt) {
		this.numRt = numRt;
	}

	public double getRtValue() {
		return rtValue;
	}

	public void setRtValue(double rtValue) {
		this.rtValue = rtValue;
	}

	public double getTitration() {
		return titration;
	}

	public void setTitration(double titration) {
		this.titration = titration;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public long getTestTime() {
		return testTime;
	}

	public void setTestTime(long testTime) {
		this.testTime = testTime;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String getReserveAdd() {
		return reserveAdd;
	}

	public void setReserveAdd(String reserveAdd) {
		this.reserveAdd = reserveAdd;
	}

	/**
	 * Returns the raw string from the bValid key; nothing here turns it into a boolean.
	 */
	public String getbVallid() {
		return bVallid;
	}

	public void setbVallid(String bValid) {
		this.bVallid = bValid;
	}

	public double getRtValueMin() {
		return rtValueMin;
	}

	public void setRtValueMin(double rtValueMin) {
		this.rtValueMin = rtValueMin;
	}

	/**
	 * tBz1, tBz2, iBz1, iBz2 and bBz are each stored exactly as getString returned them.
	 */
	public String gettBz1() {
		return tBz1;
	}

	public void settBz1(String tBz1) {
		this.tBz1 = tBz1;
	}

	public String gettBz2() {
		return tBz2;
	}

	public void settBz2(String tBz2) {
		this.tBz2 = tBz2;
	}

	public String getiBz1() {
		return iBz1;
	}

	public void setiBz1(String iBz1) {
		this.iBz1 = iBz1;
	}

	public String getiBz2() {
		return iBz2;
	}

	public void setiBz2(String iBz2) {
		this.iBz2 = iBz2;
	}

	public String getbBz() {
		return bBz;
	}

	public void setbBz(String bBz) {
		this.bBz = bBz;
	}
}
