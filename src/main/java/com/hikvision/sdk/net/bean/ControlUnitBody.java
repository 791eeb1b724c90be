/*
 * Lenient XML mapping of a control unit reply, with unknown elements ignored and a missing Status
 * giving 0.
 */
package com.hikvision.sdk.net.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 控制中心根节点返回
 */
@Root(strict = false)
public class ControlUnitBody {
    @Element(required = false)
    private int Status;
    /**
     * Params holds Node children, each read as a SubResourceNodeBean; a missing Params gives null,
     * not an empty list.
     */
    @ElementList(required = false, entry = "Node")
    private List<SubResourceNodeBean> Params;

    public int getStatus() {
        return Status;
    }

    public List<SubResourceNodeBean> getParams() {
        return Params;
    }
}
