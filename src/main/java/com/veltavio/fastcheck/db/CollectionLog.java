/*
 * Serializable record of one collection entry, identified by code and cyhCode, with its date kept
 * as text and the photos taken for it.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Transient;
import java.io.Serializable;
import java.util.ArrayList;

public class CollectionLog implements Serializable {

    private int id;
    private String code;
    private String cyhCode;
    /**
     * A String, so the date keeps whatever format the writer used and nothing here parses it.
     */
    private String collectDate;
    private String memo;
    private String operator;
    /**
     * Transient tells the xUtils database layer to leave photos out of the table; Java
     * serialization still writes them because Photo is Serializable. The list starts empty, so
     * getPhotos returns null only after setPhotos(null).
     */
    @Transient
    private ArrayList<Photo> photos = new ArrayList<Photo>();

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

    public String getCyhCode() {
        return cyhCode;
    }

    public void setCyhCode(String cyhCode) {
        this.cyhCode = cyhCode;
    }

    public String getCollectDate() {
        return collectDate;
    }

    public void setCollectDate(String collectDate) {
        this.collectDate = collectDate;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public ArrayList<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<Photo> photos) {
        this.photos = photos;
    }
}
