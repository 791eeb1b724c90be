package com.veltavio.fastcheck.jc;

import java.io.Serializable;

public class CheckStandard implements Serializable {

    private int id;
    private String code;
    private int batchNo;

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
}
