/*
 * Holds the settings of one detection item as plain fields with matching getters and setters, with
 * no parsing or storage logic of its own.
 */
package com.veltavio.fastcheck.database;

/**
 * The fields have package access, so other classes in this package can read and write them
 * directly without going through the setters.
 */
public class Item {
	/**
	 * This is a boxed Long, so unlike the primitive fields it starts as null rather than 0. getId
	 * can then return null, and unboxing that into a long would throw.
	 */
	Long id;
	String name;                      //检测项目名称
	String nameEn;                    //检测项目英文缩写
	String unit;                      //单位
	int dilute;                       //稀释倍数
	int method;                       //检测方法
	int wavelength;                   //检测波长
	String resultDxZh;                //结果显示方式
	double refValue;                  //参比液吸光度值
	double limitLow;                  //设置下限阀值
	double limitHigh;                 //设置上限阀值
    int judgeMode;                    //判定模式
    double titration;                 //计算结果时的单项滴定度值
    int reactionTime;                 //反应时间
    int algorithm;                    //算法类型
    /**
     * pointNum and points are set independently, and nothing in this class checks that points
     * holds pointNum values.
     */
    int pointNum;                     //工作曲线点个数
    String points;                    //曲线点值
    /**
     * paramK and paramB default to 0.0, and this class never derives them from points.
     */
    double paramK;                    //方程参数K
    double paramB;			          //方程参数B
    /**
     * Starts false, so isValid returns false until setValid(true) is called.
     */
    boolean valid;
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNameEn() {
		return nameEn;
	}
	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public int getDilute() {
		return dilute;
	}
	public void setDilute(int dilute) {
		this.dilute = dilute;
	}
	public int getMethod() {
		return method;
	}
	public void setMethod(int method) {
		this.method = method;
	}
	public int getWavelength() {
		return wavelength;
	}
	public void setWavelength(int wavelength) {
		this.wavelength = wavelength;
	}
	public String getResultDxZh() {
		return resultDxZh;
	}
	public void setResultDxZh(String resultDxZh) {
		this.resultDxZh = resultDxZh;
	}
	public double getRefValue() {
		return refValue;
	}
	public void setRefValue(double refValue) {
		this.refValue = refValue;
	}
	public double getLimitLow() {
		return limitLow;
	}
	public void setLimitLow(double limitLow) {
		this.limitLow = limitLow;
	}
	public double getLimitHigh() {
		return limitHigh;
	}
	public void setLimitHigh(double limitHigh) {
		this.limitHigh = limitHigh;
	}
	public int getJudgeMode() {
		return judgeMode;
	}
	public void setJudgeMode(int judgeMode) {
		this.judgeMode = judgeMode;
	}
	public double getTitration() {
		return titration;
	}
	public void setTitration(double titration) {
		this.titration = titration;
	}
	public int getReactionTime() {
		return reactionTime;
	}
	public void setReactionTime(int reactionTime) {
		this.reactionTime = reactionTime;
	}
	public int getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}
	public int getPointNum() {
		return pointNum;
	}
	public void setPointNum(int pointNum) {
		this.pointNum = pointNum;
	}
	public String getPoints() {
		return points;
	}
	public void setPoints(String points) {
		this.points = points;
	}
	public double getParamK() {
		return paramK;
	}
	public void setParamK(double paramK) {
		this.paramK = paramK;
	}
	public double getParamB() {
		return paramB;
	}
	public void setParamB(double paramB) {
		this.paramB = paramB;
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
