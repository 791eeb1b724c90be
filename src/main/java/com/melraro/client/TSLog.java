/*
 * Plain holder of one log entry: id, time, description and source id as public fields.
 */
package com.melraro.client;

/**
 * A user-log entry kept on a unit's storage.
 */
public class TSLog {
    public String mID;
    public long mTime;
    public String mDesc;
    public String mSrcID;
}
