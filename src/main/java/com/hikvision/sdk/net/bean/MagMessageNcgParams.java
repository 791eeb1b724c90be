/*
 * Lenient mapping of a Params element with a completion flag and a list of Message children.
 */
package com.hikvision.sdk.net.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * NCG(级联)录像查询返回的Params
 */
@Root(name = "Params", strict = false)
public class MagMessageNcgParams {
    @Element(required = false)
    private int BComplete;
    /**
     * Each Message child becomes one Message bean; when the list is absent the getter returns
     * null.
     */
    @ElementList(required = false, entry = "Message")
    private List<Message> Messages;

    public int getBComplete() {
        return BComplete;
    }

    public List<Message> getMessages() {
        return Messages;
    }
}
