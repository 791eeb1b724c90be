/*
 * Serializable pairing of a sample's name and class with the CheckRecord that holds its result.
 * The record is stored by reference, so changes made through the object returned by getCheckRecord
 * show up here too.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class TestItemResult implements Serializable{
    private String sampleName;
    private String sampleClass;
    private CheckRecord checkRecord;

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getSampleClass() {
        return sampleClass;
    }

    public void setSampleClass(String sampleClass) {
        this.sampleClass = sampleClass;
    }

    public CheckRecord getCheckRecord() {
        return checkRecord;
    }

    public void setCheckRecord(CheckRecord checkRecord) {
        this.checkRecord = checkRecord;
    }
}
