/*
 * Serializable sample type with an int id, a textual code and a display name; the fields stay null
 * or zero until set.
 */
package com.veltavio.fastcheck.db;

import java.io.Serializable;

public class SampleType implements Serializable {

    private int id;
    private String code;
    private String typeName;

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

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}
