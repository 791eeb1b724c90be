/*
 * Holds two doubles, abs and cct, and converts them to and from a two-element JSON array [abs,
 * cct].
 */
package com.veltavio.fastcheck.database;

import org.json.JSONArray;
import org.json.JSONException;

public class ItemPoint {
    double abs;
    double cct;

    final String KEY_ABS = "abs";
    final String KEY_CCT = "cct";

    public ItemPoint() {

    }

    /**
     * Reads index 0 into abs and index 1 into cct. If an entry is missing or not a number, the
     * JSONException is caught and any field not yet read stays 0.0; for example [0.5] gives abs
     * 0.5 and cct 0.0.
     */
    public ItemPoint(JSONArray jsonArray) {
        try {
            abs = jsonArray.getDouble(0);
            cct = jsonArray.getDouble(1);
        } catch (JSONException ex) {

        }

    }

    public double getAbs() {
        return abs;
    }

    public void setAbs(double abs) {
        this.abs = abs;
    }

    public double getCct() {
        return cct;
    }

    public void setCct(double cct) {
        this.cct = cct;
    }

    public JSONArray toJsonArray() {
        JSONArray jsonArray = new JSONArray();
        try {
            // JSONArray.put(double) throws for NaN or infinite values. In that case the returned
            // array can hold fewer than two entries.
            jsonArray.put(abs);
            jsonArray.put(cct);
        } catch (JSONException ex) {

        }
        return jsonArray;
    }
}
