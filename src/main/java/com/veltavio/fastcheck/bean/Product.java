/*
 * Serializable product record with a code, a name, a count and a warehouse id. The numbers default
 * to 0 and the strings to null until set.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class Product implements Serializable {

    private String code;
    private String name;
    private int count;
    private int wareHouseId;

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

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getWareHouseId() {
        return wareHouseId;
    }

    public void setWareHouseId(int wareHouseId) {
        this.wareHouseId = wareHouseId;
    }
}
