/*
 * Lenient mapping of a Params element with a completion flag and one QueryResult, null when
 * missing.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * VRM录像查询返回的Params
 */
@Root(name = "Params", strict = false)
public class RecordBody {
    @Element(required = false)
    private int BComplete;
    @Element(required = false)
    private RecordInfo QueryResult;

    public int getBComplete() {
        return BComplete;
    }

    public RecordInfo getQueryResult() {
        return QueryResult;
    }
}
