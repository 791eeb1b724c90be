/*
 * Serializable pair of an integer code and a result string, which default to 0 and null until set.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class Result implements Serializable {

    private int code;
    private String result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
