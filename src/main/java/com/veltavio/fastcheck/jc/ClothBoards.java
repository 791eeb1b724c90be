/*
 * Serializable row for one board position: identity fields (id, index, name, code, cyhCode), the
 * sample, measured values kept as text, a memo, a checked flag, the batch number and update time,
 * plus a CheckStandard attached only in memory.
 */
package com.veltavio.fastcheck.jc;

import com.lidroid.xutils.db.annotation.Transient;
import java.io.Serializable;
import java.util.Date;

public class ClothBoards implements Serializable {

    private int id;
    /**
     * An int that is 0 until set; nothing here keeps it unique.
     */
    private int index;
    private String name;
    private String code;
    private String cyhCode;
    private String sampleName;
    /**
     * The result values are Strings, so they keep the text and precision the writer produced and
     * must be parsed before any calculation.
     */
    private String qualitative;
    private String concentration;
    private String absorbance;
    private String deltaA;
    private String memo;
    /**
     * False for a new object, as for any Java boolean field.
     */
    private boolean checked;
    private int batchNo;
    /**
     * Date is mutable and the getter returns this same instance, so changing the returned Date
     * changes this row as well.
     */
    private Date updateTime;
    /**
     * Transient keeps checkStandard out of the xUtils table, while Java serialization still writes
     * it because CheckStandard is Serializable.
     */
    @Transient
    private CheckStandard checkStandard;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCyhCode() {
        return cyhCode;
    }

    public void setCyhCode(String cyhCode) {
        this.cyhCode = cyhCode;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getQualitative() {
        return qualitative;
    }

    public void setQualitative(String qualitative) {
        this.qualitative = qualitative;
    }

    public String getConcentration() {
        return concentration;
    }

    public void setConcentration(String concentration) {
        this.concentration = concentration;
    }

    public String getAbsorbance() {
        return absorbance;
    }

    public void setAbsorbance(String absorbance) {
        this.absorbance = absorbance;
    }

    public String getDeltaA() {
        return deltaA;
    }

    public void setDeltaA(String deltaA) {
        this.deltaA = deltaA;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public CheckStandard getCheckStandard() {
        return checkStandard;
    }

    public void setCheckStandard(CheckStandard checkStandard) {
        this.checkStandard = checkStandard;
    }
}
