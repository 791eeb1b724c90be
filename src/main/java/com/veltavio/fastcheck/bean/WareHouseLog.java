/*
 * Serializable log entry holding a code, an integer action, a count, and a date-time kept as a
 * string. Sorting or comparing entries by time requires parsing that string.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class WareHouseLog implements Serializable {

    private String code;
    private int action;
    private int count;
    private String dateTime;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }
}
