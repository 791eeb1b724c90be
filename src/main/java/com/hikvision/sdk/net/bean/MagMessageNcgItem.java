/*
 * Lenient mapping of one Item element: a recording span with begin and end times and a type.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * NCG录像片段
 */
@Root(name = "Item", strict = false)
public class MagMessageNcgItem {
    /**
     * Times are kept as the raw text of the reply; nothing here parses them.
     */
    @Element(required = false)
    private String BeginTime;
    @Element(required = false)
    private String EndTime;
    @Element(required = false)
    private int RecordType;

    public String getBeginTime() {
        return BeginTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public int getRecordType() {
        return RecordType;
    }
}
