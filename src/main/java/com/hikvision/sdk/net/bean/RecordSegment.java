/*
 * Mutable recording segment read from a RecordSegment element, with setters so code can build or
 * adjust segments itself. It implements Serializable, so it can be passed where a Serializable is
 * needed.
 */
package com.hikvision.sdk.net.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 录像片段
 */
@Root(name = "RecordSegment", strict = false)
public class RecordSegment implements Serializable {
    @Element(required = false)
    private String BeginTime;
    @Element(required = false)
    private String EndTime;
    @Element(required = false)
    private int RecordType;

    public String getBeginTime() {
        return BeginTime;
    }

    public void setBeginTime(String beginTime) {
        BeginTime = beginTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public void setEndTime(String endTime) {
        EndTime = endTime;
    }

    public int getRecordType() {
        return RecordType;
    }

    public void setRecordType(int recordType) {
        RecordType = recordType;
    }

    /**
     * Lists all three fields, including null times as "null".
     */
    @Override
    public String toString() {
        return "RecordSegment [BeginTime=" + BeginTime + ", EndTime=" + EndTime + ", RecordType=" + RecordType + "]";
    }
}
