/*
 * Maps the parameters of a login response, parsed by Simple XML, into a plain holder of getters
 * and setters. The session ID is the only required element, so a response without it fails to
 * parse. Every other field falls back to its Java default when absent. Declaration order does not
 * affect the mapping, since elements are matched by name.
 */
package com.hikvision.sdk.net.bean;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root
public class LoginData {
    /**
     * With required set to true, Simple XML rejects the whole document with an exception if
     * SessionID is missing, instead of leaving it null.
     */
    @Element(required = true)
    private String SessionID;

    public String getSessionID() {
        return SessionID;
    }

    public void setSessionID(String sessionID) {
        SessionID = sessionID;
    }

    /**
     * This is an attribute on the root element, separate from the child elements, and it has no
     * accessors here.
     */
    @Attribute(required = false)
    private String type;


    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    @Element(required = false)
    private String UserID;
    /**
     * LifeTime is a long, so values beyond the int range parse without overflow.
     */
    @Element(required = false)
    private long LifeTime;
    @Element(required = false)
    private int AppVersion;
    @Element(required = false)
    private String AppServerAddr;
    @Element(required = false)
    private int UserAuthority;
    @Element(required = false)
    private String AppCapability;
    /**
     * IsInternet and IsTokenVerify are numeric flags, and an absent element reads as 0.
     */
    @Element(required = false)
    private int IsInternet;
    @Element(required = false)
    private int AppNetID;
    @Element(required = false)
    private int IsTokenVerify;
    /**
     * A nested element is mapped into a MAGServer object. It is null when absent and can only be
     * read, since no setter exists.
     */
    @Element(required = false)
    private MAGServer MAG;
    @Element(required = false)
    private int PlatformId;
    @Element(required = false)
    private String Model;
    @Element(required = false)
    private String Version;

    public long getLifeTime() {
        return LifeTime;
    }

    public void setLifeTime(long lifeTime) {
        LifeTime = lifeTime;
    }

    public int getAppVersion() {
        return AppVersion;
    }

    public void setAppVersion(int appVersion) {
        AppVersion = appVersion;
    }

    public String getAppServerAddr() {
        return AppServerAddr;
    }

    public void setAppServerAddr(String appServerAddr) {
        AppServerAddr = appServerAddr;
    }

    public int getUserAuthority() {
        return UserAuthority;
    }

    public void setUserAuthority(int userAuthority) {
        UserAuthority = userAuthority;
    }

    public String getAppCapability() {
        return AppCapability;
    }

    public void setAppCapability(String appCapability) {
        AppCapability = appCapability;
    }

    public int getIsInternet() {
        return IsInternet;
    }

    public void setIsInternet(int isInternet) {
        IsInternet = isInternet;
    }

    public int getAppNetID() {
        return AppNetID;
    }

    public void setAppNetID(int appNetID) {
        AppNetID = appNetID;
    }

    public int getIsTokenVerify() {
        return IsTokenVerify;
    }

    public void setIsTokenVerify(int isTokenVerify) {
        IsTokenVerify = isTokenVerify;
    }

    public MAGServer getMAGServer() {
        return MAG;
    }

    public int getPlatformId() {
        return PlatformId;
    }

    public void setPlatformId(int platformId) {
        PlatformId = platformId;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    @Override
    public String toString() {
        // The debug string ends with the literal word MAGServer instead of that object's contents,
        // and it leaves out PlatformId, Model and Version.
        return "LoginData [SessionID=" + SessionID + ", UserID=" + UserID + ", LifeTime="
                + LifeTime + ", AppVersion=" + AppVersion + ", AppServerAddr=" + AppServerAddr + ", UserAuthority="
                + UserAuthority + ", AppCapability=" + AppCapability + ", IsInternet=" + IsInternet + ", AppNetID="
                + AppNetID + ", IsTokenVerify=" + IsTokenVerify + ", MAGServer]";
    }

}
