/*
 * Holds one camera record as mapped from an XML response by the Simple XML framework, which binds
 * each annotated field to the element of the same name. It has no logic beyond getters, setters
 * and a debug string, and it is Serializable so an instance can be written out whole.
 */
package com.hikvision.sdk.net.bean;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class CameraInfo implements Serializable {
    /**
     * Every element is optional, so a response that leaves one out still parses and the field
     * keeps its Java default: null for strings, 0 for ints. Callers must allow for both.
     */
    @Element(required = false)
    private String ID;
    /**
     * Field names double as XML element names, so renaming a field changes which element it reads
     * unless an explicit name is added to the annotation.
     */
    @Element(required = false)
    private String Name;
    @Element(required = false)
    private String DeviceID;
    @Element(required = false)
    private int DeviceNetID;
    @Element(required = false)
    private int ChannelNo;
    @Element(required = false)
    private int Type;
    /**
     * IsOnline is an int rather than a boolean, so callers compare it to a number, and an absent
     * element reads as 0.
     */
    @Element(required = false)
    private int IsOnline;
    @Element(required = false)
    private String UserCapability;
    @Element(required = false)
    private String RecordPos;
    @Element(required = false)
    private String Guid;
    @Element(required = false)
    private String SysCode;
    @Element(required = false)
    private int CascadeFlag;
    @Element(required = false)
    private String GbSysCode;


    public String getID() {
        return ID;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public int getIsOnline() {
        return IsOnline;
    }

    public void setIsOnline(int isOnline) {
        IsOnline = isOnline;
    }

    public String getUserCapability() {
        return UserCapability;
    }

    public void setUserCapability(String userCapability) {
        UserCapability = userCapability;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public int getDeviceNetID() {
        return DeviceNetID;
    }

    public void setDeviceNetID(int deviceNetID) {
        DeviceNetID = deviceNetID;
    }

    public int getChannelNo() {
        return ChannelNo;
    }

    public void setChannelNo(int channelNo) {
        ChannelNo = channelNo;
    }

    public String getRecordPos() {
        return RecordPos;
    }

    public void setRecordPos(String recordPos) {
        RecordPos = recordPos;
    }

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public String getSysCode() {
        return SysCode;
    }

    public void setSysCode(String sysCode) {
        SysCode = sysCode;
    }

    public int getCascadeFlag() {
        return CascadeFlag;
    }

    public void setCascadeFlag(int cascadeFlag) {
        CascadeFlag = cascadeFlag;
    }

    public String getGbSysCode() {
        return GbSysCode;
    }

    public void setGbSysCode(String gbSysCode) {
        GbSysCode = gbSysCode;
    }

    @Override
    public String toString() {
        // The debug string leaves out CascadeFlag and GbSysCode, so those two never appear in logs
        // built from it.
        return "CameraInfo [ID=" + ID + ", Name=" + Name + ", DeviceID=" + DeviceID
                + ", DeviceNetID=" + DeviceNetID + ", ChannelNo=" + ChannelNo + ", Type="
                + Type + ", IsOnline=" + IsOnline + ", UserCapability=" + UserCapability + ", RecordPos="
                + RecordPos + ", Guid=" + Guid + ", SysCode=" + SysCode + "]";
    }

}
