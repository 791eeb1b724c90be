/*
 * Serializable place of origin with an int id and code, a name, and coordinates held as strings,
 * plus a line value kept only in memory.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Transient;
import java.io.Serializable;

public class SampleOrigin implements Serializable {

    private int id;
    private int code;
    private String originName;
    /**
     * Latitude and longitude are strings, so they have to be parsed before any arithmetic.
     */
    private String latitude;
    private String longitude;
    /**
     * Transient keeps line out of the xUtils table; it stays 0.0 until setLine is called.
     */
    @Transient
    private double line;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public double getLine() {
        return line;
    }

    public void setLine(double line) {
        this.line = line;
    }
}
