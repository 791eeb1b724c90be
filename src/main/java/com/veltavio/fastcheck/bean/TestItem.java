/*
 * Serializable test item with a name, code and unit, a check flag, and the numbers curveType,
 * filterChannel and calcType. Constants.getTestMethodName turns curveType into a method name. The
 * id is an Integer and so can be null, unlike the int fields, which default to 0. The flag's
 * accessors are named getIsCheck and setIsCheck.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class TestItem implements Serializable {

    private Integer id;
    private String itemName;
    private boolean isCheck;
    private String itemCode;
    private String unit;
    private int curveType;
    private int filterChannel;
    private int calcType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public boolean getIsCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getCurveType() {
        return curveType;
    }

    public void setCurveType(int curveType) {
        this.curveType = curveType;
    }

    public int getFilterChannel() {
        return filterChannel;
    }

    public void setFilterChannel(int filterChannel) {
        this.filterChannel = filterChannel;
    }

    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }
}
