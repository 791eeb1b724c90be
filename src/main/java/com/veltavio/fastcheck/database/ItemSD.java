/*
 * Holds one record of numbers, filled either through the setters after the empty constructor or
 * all at once from a JSONObject using the key names kept in the JSON_* fields. The JSON
 * constructor reads every key in a fixed order and throws on the first one that is missing or not
 * convertible, so it never returns a partly filled record. After that the object is plain mutable
 * state with no checks. Each getter returns what was last stored, except that getId needs a
 * non-null id.
 */
package com.veltavio.fastcheck.database;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemSD {
    /**
     * Key names for the JSON constructor. They are instance fields, not static constants, so every
     * object carries its own copy. Each must match the incoming key exactly, as lookups are
     * case-sensitive.
     */
    String JSON_ID = "id";
    String JSON_SD_PID = "sdPid";
    String JSON_AGLO = "aglo";
    String JSON_SD_NUM = "sdNum";
    String JSON_ABS1 = "abs1";
    String JSON_ABS2 = "abs2";
    String JSON_ABS3 = "abs3";
    String JSON_ABS4 = "abs4";
    String JSON_ABS5 = "abs5";
    String JSON_ABS6 = "abs6";
    String JSON_ABS7 = "abs7";
    String JSON_ABS8 = "abs8";
    String JSON_ABS9 = "abs9";
    String JSON_ABS10 = "abs10";
    String JSON_ABS11 = "abs11";
    String JSON_ABS12 = "abs12";
    String JSON_DEPTH1 = "depth1";
    String JSON_DEPTH2 = "depth2";
    String JSON_DEPTH3 = "depth3";
    String JSON_DEPTH4 = "depth4";
    String JSON_DEPTH5 = "depth5";
    String JSON_DEPTH6 = "depth6";
    String JSON_DEPTH7 = "depth7";
    String JSON_DEPTH8 = "depth8";
    String JSON_DEPTH9 = "depth9";
    String JSON_DEPTH10 = "depth10";
    String JSON_DEPTH11 = "depth11";
    String JSON_DEPTH12 = "depth12";
    String JSON_VALID = "valid";
    String JSON_FUNCTION_K = "functionK";
    String JSON_FUNCTION_B = "functionB";

    /**
     * Boxed so it can be null: the empty constructor leaves it null and setId() clears it, while
     * the JSON constructor and setId(long) fill it.
     */
    private Long id;
    /**
     * Filled by getInt, which converts a numeric value to int, so JSON 3.8 is stored as 3.
     */
    private int sdPid;
    private int aglo;
    private int sdNum;
    /**
     * abs1 to abs12 are read with getDouble from keys of the same names; getDouble also accepts a
     * numeric string such as "2.5".
     */
    private double abs1;
    private double abs2;
    private double abs3;
    private double abs4;
    private double abs5;
    private double abs6;
    private double abs7;
    private double abs8;
    private double abs9;
    private double abs10;
    private double abs11;
    private double abs12;
    /**
     * depth1 to depth12 are read the same way from their matching keys.
     */
    private double depth1;
    private double depth2;
    private double depth3;
    private double depth4;
    private double depth5;
    private double depth6;
    private double depth7;
    private double depth8;
    private double depth9;
    private double depth10;
    private double depth11;
    private double depth12;
    /**
     * Declared double but only ever assigned from an int, by getInt in the JSON constructor or by
     * the int parameter of setValid, so it always holds a whole number.
     */
    private double valid;
    private double functionK;
    private double functionB;

    /**
     * Leaves every number at 0 and id at null, so setId(long) must run before getId.
     */
    public ItemSD() {
    }

    /**
     * 将json格式转化为数据
     */
    public ItemSD(JSONObject json) throws JSONException {
        // Each get call throws JSONException when its key is absent or its value cannot be
        // converted, which ends construction. getLong turns JSON 7 or "7" into 7.
        this.id = json.getLong(JSON_ID);
        this.sdPid = json.getInt(JSON_SD_PID);
        this.aglo = json.getInt(JSON_AGLO);
        this.sdNum = json.getInt(JSON_SD_NUM);
        this.abs1 = json.getDouble(JSON_ABS1);
        this.abs2 = json.getDouble(JSON_ABS2);
        this.abs3 = json.getDouble(JSON_ABS3);
        this.abs4 = json.getDouble(JSON_ABS4);
        this.abs5 = json.getDouble(JSON_ABS5);
        this.abs6 = json.getDouble(JSON_ABS6);
        this.abs7 = json.getDouble(JSON_ABS7);
        this.abs8 = json.getDouble(JSON_ABS8);
        this.abs9 = json.getDouble(JSON_ABS9);
        this.abs10 = json.getDouble(JSON_ABS10);
        this.abs11 = json.getDouble(JSON_ABS11);
        this.abs12 = json.getDouble(JSON_ABS12);
        this.depth1 = json.getDouble(JSON_DEPTH1);
        this.depth2 = json.getDouble(JSON_DEPTH2);
        this.depth3 = json.getDouble(JSON_DEPTH3);
        this.depth4 = json.getDouble(JSON_DEPTH4);
        this.depth5 = json.getDouble(JSON_DEPTH5);
        this.depth6 = json.getDouble(JSON_DEPTH6);
        this.depth7 = json.getDouble(JSON_DEPTH7);
        this.depth8 = json.getDouble(JSON_DEPTH8);
        this.depth9 = json.getDouble(JSON_DEPTH9);
        this.depth10 = json.getDouble(JSON_DEPTH10);
        this.depth11 = json.getDouble(JSON_DEPTH11);
        this.depth12 = json.getDouble(JSON_DEPTH12);
        // Read as an int though the field is a double, so a fraction is dropped before widening:
        // JSON 2.9 becomes 2.0.
        this.valid = json.getInt(JSON_VALID);
        this.functionK = json.getDouble(JSON_FUNCTION_K);
        this.functionB = json.getDouble(JSON_FUNCTION_B);
    }

    /**
     * Unboxes id, so it throws NullPointerException while id is null, as after the empty
     * constructor or setId().
     */
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The no-argument overload clears id to null; getId then throws until setId(long) is called
     * again.
     */
    public void setId(){
        this.id = null;
    }

    /**
     * Getters and setters from here on copy values in and out with no range checks; negative, NaN
     * or infinite doubles are stored as given.
     */
    public int getSdPid() {
        return this.sdPid;
    }

    public void setSdPid(int sdPid) {
        this.sdPid = sdPid;
    }

    public int getAglo() {
        return this.aglo;
    }

    public void setAglo(int aglo) {
        this.aglo = aglo;
    }

    public int getSdNum() {
        return this.sdNum;
    }

    public void setSdNum(int sdNum) {
        this.sdNum = sdNum;
    }

    public double getAbs1() {
        return this.abs1;
    }

    public void setAbs1(double abs1) {
        this.abs1 = abs1;
    }

    public double getAbs2() {
        return this.abs2;
    }

    public void setAbs2(double abs2) {
        this.abs2 = abs2;
    }

    public double getAbs3() {
        return this.abs3;
    }

    public void setAbs3(double abs3) {
        this.abs3 = abs3;
    }

    public double getAbs4() {
        return this.abs4;
    }

    public void setAbs4(double abs4) {
        this.abs4 = abs4;
    }

    public double getAbs5() {
        return this.abs5;
    }

    public void setAbs5(double abs5) {
        this.abs5 = abs5;
    }

    public double getAbs6() {
        return this.abs6;
    }

    public void setAbs6(double abs6) {
        this.abs6 = abs6;
    }

    public double getAbs7() {
        return this.abs7;
    }

    public void setAbs7(double abs7) {
        this.abs7 = abs7;
    }

    public double getAbs8() {
        return this.abs8;
    }

    public void setAbs8(double abs8) {
        this.abs8 = abs8;
    }

    public double getAbs9() {
        return this.abs9;
    }

    public void setAbs9(double abs9) {
        this.abs9 = abs9;
    }

    public double getAbs10() {
        return this.abs10;
    }

    public void setAbs10(double abs10) {
        this.abs10 = abs10;
    }

    public double getAbs11() {
        return this.abs11;
    }

    public void setAbs11(double abs11) {
        this.abs11 = abs11;
    }

    public double getAbs12() {
        return this.abs12;
    }

    public void setAbs12(double abs12) {
        this.abs12 = abs12;
    }

    public double getDepth1() {
        return this.depth1;
    }

    public void setDepth1(double depth1) {
        this.depth1 = depth1;
    }

    public double getDepth2() {
        return this.depth2;
    }

    public void setDepth2(double depth2) {
        this.depth2 = depth2;
    }

    public double getDepth3() {
        return this.depth3;
    }

    public void setDepth3(double depth3) {
        this.depth3 = depth3;
    }

    public double getDepth4() {
        return this.depth4;
    }

    public void setDepth4(double depth4) {
        this.depth4 = depth4;
    }

    public double getDepth5() {
        return this.depth5;
    }

    public void setDepth5(double depth5) {
        this.depth5 = depth5;
    }

    public double getDepth6() {
        return this.depth6;
    }

    public void setDepth6(double depth6) {
        this.depth6 = depth6;
    }

    public double getDepth7() {
        return this.depth7;
    }

    public void setDepth7(double depth7) {
        this.depth7 = depth7;
    }

    public double getDepth8() {
        return this.depth8;
    }

    public void setDepth8(double depth8) {
        this.depth8 = depth8;
    }

    public double getDepth9() {
        return this.depth9;
    }

    public void setDepth9(double depth9) {
        this.depth9 = depth9;
    }

    public double getDepth10() {
        return this.depth10;
    }

    public void setDepth10(double depth10) {
        this.depth10 = depth10;
    }

    public double getDepth11() {
        return this.depth11;
    }

    public void setDepth11(double depth11) {
        this.depth11 = depth11;
    }

    public double getDepth12() {
        return this.depth12;
    }

    public void setDepth12(double depth12) {
        this.depth12 = depth12;
    }

    /**
     * Returns a double, but the matching setter accepts only an int, so values written through
     * setValid have no fraction.
     */
    public double getValid() {
        return this.valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public double getFunctionK() {
        return this.functionK;
    }

    public void setFunctionK(double functionK) {
        this.functionK = functionK;
    }

    public double getFunctionB() {
        return this.functionB;
    }

    public void setFunctionB(double functionB) {
        this.functionB = functionB;
    }
}
