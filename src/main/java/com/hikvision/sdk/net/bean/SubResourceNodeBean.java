/*
 * Read-only resource tree node mapped from a Node element, with every element optional and unknown
 * ones ignored. It implements Serializable so nodes can be passed where a Serializable is needed.
 * Missing numbers read as 0 and missing strings as null.
 */
package com.hikvision.sdk.net.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * 资源树节点：控制中心、区域或摄像机（NodeType 3）
 */
@Root(name = "Node", strict = false)
public class SubResourceNodeBean implements Serializable {
    @Element(required = false)
    private String ID;
    @Element(required = false)
    private String Name;
    @Element(required = false)
    private int NodeType;
    /**
     * ParentID and IsOnline have no getters and appear only in toString.
     */
    @Element(required = false)
    private String ParentID;
    @Element(required = false)
    private String SysCode;
    @Element(required = false)
    private int IsOnline;
    @Element(required = false)
    private String UserCapability;

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public int getNodeType() {
        return NodeType;
    }

    public String getSysCode() {
        return SysCode;
    }

    public String getUserCapability() {
        return UserCapability;
    }

    @Override
    public String toString() {
        return "SubResourceNodeBean [ID=" + ID + ", Name=" + Name + ", NodeType=" + NodeType + ", ParentID="
                + ParentID + ", SysCode=" + SysCode + ", IsOnline=" + IsOnline + ", UserCapability="
                + UserCapability + "]";
    }
}
