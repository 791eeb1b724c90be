/*
 * Serializable holder for one test outcome: the item tested, its result value kept as text, and a
 * result category. Each field starts null and is read and written only through its getter and
 * setter.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class CheckRecord implements Serializable{
    private String itemName;//检测项目
    private String resultValue;//检测结果数值
    private String resultTip;//检测结果类别（正常，阳性，阴性...）

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getResultTip() {
        return resultTip;
    }

    public void setResultTip(String resultTip) {
        this.resultTip = resultTip;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }
}
