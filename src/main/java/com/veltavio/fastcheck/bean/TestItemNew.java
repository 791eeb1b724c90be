/*
 * Serializable test item with a name, unit, curveType and filterChannel. It also holds min, max,
 * titration and reaction time as strings, and two separate lists of Standard. Those
 * numeric-looking values are text, so any arithmetic must parse them first and deal with empty or
 * malformed input. standards and standardList are distinct fields with their own accessors, and
 * setting one leaves the other unchanged. The id is an Integer and may be null, while the int
 * fields default to 0.
 */
package com.veltavio.fastcheck.bean;

import com.veltavio.fastcheck.db.Standard;
import java.io.Serializable;
import java.util.List;

public class TestItemNew implements Serializable {

    private Integer id;
    private String itemName;
    private String unit;
    private int curveType;
    private int filterChannel;
    private String min;
    private String max;
    private String titration;
    private String reactionTime;
    private List<Standard> standards;
    private List<Standard> standardList;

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

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getTitration() {
        return titration;
    }

    public void setTitration(String titration) {
        this.titration = titration;
    }

    public String getReactionTime() {
        return reactionTime;
    }

    public void setReactionTime(String reactionTime) {
        this.reactionTime = reactionTime;
    }

    public List<Standard> getStandards() {
        return standards;
    }

    public void setStandards(List<Standard> standards) {
        this.standards = standards;
    }

    public List<Standard> getStandardList() {
        return standardList;
    }

    public void setStandardList(List<Standard> standardList) {
        this.standardList = standardList;
    }
}
