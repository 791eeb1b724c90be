/*
 * Serializable sample entry whose id is a String, unlike the long id of database.Sample; code,
 * name and type are plain text with no checks or defaults, so all four stay null until set.
 */
package com.veltavio.fastcheck.db;

import java.io.Serializable;

public class Sample implements Serializable {

    private String id;
    private String code;
    private String sampleName;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSampleName() {
        return sampleName;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
