/*
 * Maps a recording query response into a playback URL for the whole segment list plus the list of
 * RecordSegment entries; both are optional.
 */
package com.hikvision.sdk.net.bean;

import java.util.LinkedList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class RecordInfo {
    @Element(required = false)
    private String SegmentListPlayUrl;
    /**
     * This is null, not an empty list, when the response has no SegmentList element, so callers
     * must check before iterating.
     */
    @ElementList(required = false)
    private LinkedList<RecordSegment> SegmentList;


    public String getSegmentListPlayUrl() {
        return SegmentListPlayUrl;
    }

    public void setSegmentListPlayUrl(String segmentListPlayUrl) {
        SegmentListPlayUrl = segmentListPlayUrl;
    }

    public LinkedList<RecordSegment> getSegmentList() {
        return SegmentList;
    }

    public void setSegmentList(LinkedList<RecordSegment> segmentList) {
        SegmentList = segmentList;
    }

}
