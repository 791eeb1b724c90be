/*
 * Holds one device record mapped from XML by Simple XML, with every element optional and a type
 * value taken from an XML attribute rather than from a child element. Apart from the credential
 * getters, which turn missing values into empty strings, it only stores and returns what was
 * parsed.
 */
package com.hikvision.sdk.net.bean;

import android.text.TextUtils;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class DeviceInfo {

    @Element(required = false)
    private String DeviceID;
    @Element(required = false)
    private String DeviceName;
    @Element(required = false)
    private int DeviceType;
    @Element(required = false)
    private int DevicePort;
    @Element(required = false)
    private String DeviceIP;
    @Element(required = false)
    private String UserName;
    @Element(required = false)
    private String Password;
    @Element(required = false)
    private String UserCapability;
    @Element(required = false)
    private String Supplier;
    @Element(required = false)
    private String IndexCode;
    /**
     * This value is read from an attribute of the device element itself, and it has no getter or
     * setter here.
     */
    @Attribute(required = false)
    private String type;

    //对讲数字通道数
    @Element(required = false)
    private int DigitVoiceChannelNum;

    //模拟对讲通道数
    @Element(required = false)
    private int AnalogVoiceChannelNum;


    public String getUserCapability() {
        return UserCapability;
    }

    public void setUserCapability(String userCapability) {
        UserCapability = userCapability;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public void setDeviceID(String iD) {
        DeviceID = iD;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String name) {
        DeviceName = name;
    }

    public int getDeviceType() {
        return DeviceType;
    }

    public void setDeviceType(int deviceType) {
        DeviceType = deviceType;
    }

    public int getDevicePort() {
        return DevicePort;
    }

    public void setDevicePort(int devicePort) {
        DevicePort = devicePort;
    }

    /**
     * TextUtils.isEmpty treats both null and the empty string as empty, so this never returns null
     * and callers can concatenate or compare the result directly.
     */
    public String getUserName() {
        return TextUtils.isEmpty(UserName) ? "" : UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    /**
     * The same rule as for the user name applies: a missing or empty password comes back as an
     * empty string, never null.
     */
    public String getPassword() {
        return TextUtils.isEmpty(Password) ? "" : Password;
    }

    public String getSupplier() {
        return Supplier;
    }

    public void setSupplier(String supplier) {
        Supplier = supplier;
    }

    public String getIndexCode() {
        return IndexCode;
    }

    public void setIndexCode(String indexCode) {
        IndexCode = indexCode;
    }

    /**
     * Unlike the credentials, DeviceIP and the other strings are returned as parsed, so a missing
     * element gives null.
     */
    public String getDeviceIP() {
        return DeviceIP;
    }

    public void setDeviceIP(String deviceIP) {
        DeviceIP = deviceIP;
    }


    public void setPassword(String password) {
        Password = password;
    }

    public void setCascadeFlag(String password) {
        Password = password;
    }

    public int getDigitVoiceChannelNum() {
        return DigitVoiceChannelNum;
    }

    public void setDigitVoiceChannelNum(int digitVoiceChannelNum) {
        DigitVoiceChannelNum = digitVoiceChannelNum;
    }

    public int getAnalogVoiceChannelNum() {
        return AnalogVoiceChannelNum;
    }

    public void setAnalogVoiceChannelNum(int analogVoiceChannelNum) {
        AnalogVoiceChannelNum = analogVoiceChannelNum;
    }

    @Override
    public String
    toString() {
        // Only ID, name and type go into the debug string, and the credentials are left out of it.
        return "DeviceID [ID=" + DeviceID + ", Name=" + DeviceName + ", Type=" + DeviceType + "]";
    }
}
