/*
 * Holds one detection record as plain fields, each with a getter and setter. Nothing is validated
 * or derived, so whatever a caller sets is what is read back. The qualitative result is an int
 * code and the quantitative result a double. The absorbance readings and the detection time are
 * kept as text rather than numbers.
 */
package com.veltavio.fastcheck.technicalsupport;

/**
 * One row of t_detect: a local detection record.
 */
public class Detect {
    /**
     * A primitive long, so a record that has not been stored reads as 0 rather than null.
     */
    long id;
    String no;    //编号
    String channel;    //通道
    String item;    //检测项目
    String itemEn;    //项目英文缩写
    String sample;    //样品
    String sampleClass;    //样品种类
    String source;    //来源
    String sourcePic;    //来源图片
    /**
     * Absorbances are strings, so callers parse them before any arithmetic; nothing here checks
     * that they hold numbers.
     */
    String abs1;    //吸光度1
    String abs2;    //吸光度2
    /**
     * Kept apart from resultDx; setting one never changes the other.
     */
    double resultDl;    //定量结果
    /**
     * The setter accepts any int; the codes are not checked here.
     */
    int resultDx;    //定性结果 1合格 0不合格 2疑似
    String resultUnit;    //结果单位
    String detectPlace;    //检测地点
    /**
     * With this zero-padded layout, comparing two times as text orders them the same way as
     * comparing them as dates.
     */
    String detectTime;    //检测时间 yyyy-MM-dd HH:mm:ss
    String detectUnit;    //检测单位
    String operator;    //检测人
    String reagent;    //试剂
    String reagentCop;    //试剂厂家
    String instrument;    //仪器
    String instrumentCop;    //仪器厂家

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getItemEn() {
        return itemEn;
    }

    public void setItemEn(String itemEn) {
        this.itemEn = itemEn;
    }

    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public String getSampleClass() {
        return sampleClass;
    }

    public void setSampleClass(String sampleClass) {
        this.sampleClass = sampleClass;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourcePic() {
        return sourcePic;
    }

    public void setSourcePic(String sourcePic) {
        this.sourcePic = sourcePic;
    }

    public String getAbs1() {
        return abs1;
    }

    public void setAbs1(String abs1) {
        this.abs1 = abs1;
    }

    public String getAbs2() {
        return abs2;
    }

    public void setAbs2(String abs2) {
        this.abs2 = abs2;
    }

    public double getResultDl() {
        return resultDl;
    }

    public void setResultDl(double resultDl) {
        this.resultDl = resultDl;
    }

    public int getResultDx() {
        return resultDx;
    }

    public void setResultDx(int resultDx) {
        this.resultDx = resultDx;
    }

    public String getResultUnit() {
        return resultUnit;
    }

    public void setResultUnit(String resultUnit) {
        this.resultUnit = resultUnit;
    }

    public String getDetectPlace() {
        return detectPlace;
    }

    public void setDetectPlace(String detectPlace) {
        this.detectPlace = detectPlace;
    }

    public String getDetectTime() {
        return detectTime;
    }

    public void setDetectTime(String detectTime) {
        this.detectTime = detectTime;
    }

    public String getDetectUnit() {
        return detectUnit;
    }

    public void setDetectUnit(String detectUnit) {
        this.detectUnit = detectUnit;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getReagent() {
        return reagent;
    }

    public void setReagent(String reagent) {
        this.reagent = reagent;
    }

    public String getReagentCop() {
        return reagentCop;
    }

    public void setReagentCop(String reagentCop) {
        this.reagentCop = reagentCop;
    }

    public String getInstrument() {
        return instrument;
    }

    public void setInstrument(String instrument) {
        this.instrument = instrument;
    }

    public String getInstrumentCop() {
        return instrumentCop;
    }

    public void setInstrumentCop(String instrumentCop) {
        this.instrumentCop = instrumentCop;
    }
}
