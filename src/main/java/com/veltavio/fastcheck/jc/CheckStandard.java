/*
 * Serializable standard text for one code and batch number; ClothBoards also holds one in memory,
 * and Java serialization can carry it there because this class is Serializable.
 */
package com.veltavio.fastcheck.jc;

import java.io.Serializable;

public class CheckStandard implements Serializable {

    private int id;
    private String code;
    private int batchNo;
    private String checkStandardTxt;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public String getCheckStandardTxt() {
        return checkStandardTxt;
    }

    public void setCheckStandardTxt(String checkStandardTxt) {
        this.checkStandardTxt = checkStandardTxt;
    }
}
