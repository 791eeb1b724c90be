/*
 * User account bean that extends Domain and so implements the Integer id accessors as overrides.
 * Besides login, contact, location and date fields it carries several int settings whose starting
 * values (testResult 1, recording 2, Handdestroyed, takePhotos and qrCode 0) hold until a setter
 * changes them. Most fields are public and also have accessors, while code, result, receivedType
 * and the int settings are private and reachable only through their getters and setters.
 */
package com.veltavio.fastcheck.bean;

import java.util.Date;

public class User extends Domain{
    public Integer id;

    /**
     * Fixed serial version, so User objects serialized earlier still deserialize after fields
     * change, as long as this number is kept.
     */
    private static final long serialVersionUID = -4541440797194664204L;

    /** 用户的登录id */
    public String userName;

    /** 密码 */
    public String password;

    public String role;

    /** 快检站名 */
    public String mkname;

    /** 快检站id */
    public String makid;

    /** 电话 */
     public String mobile;

    /** 验证码 */
     private int code;

    /** 昵称 */
    public String nickName;

    /** 省 */
    public String province;

    /** 市 */
    public String city;

    /** 创建的日期 */
    public Date createTime;

    /** 修改的日期 */
    public Date updateTime;

    private String result;
    /**
     * Starts at 1, so a caller that never sets it reads 1, not 0.
     */
    private int testResult=1;
    private int Handdestroyed=0;//销毁检测样本
    /**
     * Starts at 2 rather than 0, unlike the other int settings.
     */
    private int recording=2;
    private int takePhotos=0;
    private int qrCode=0;//二维码检测样本
    /**
     * No initializer, so receivedType reads 0 until setReceivedType runs.
     */
    private int receivedType;

    public String getMkname() {
        return mkname;
    }

    public void setMkname(String mkname) {
        this.mkname = mkname;
    }

    public String getMakid() {
        return makid;
    }

    public void setMakid(String makid) {
        this.makid = makid;
    }

    public int getRecording() {
        return recording;
    }
    public void setRecording(int recording) {
        this.recording = recording;
    }

    public int getHanddestroyed() {
        return Handdestroyed;
    }
    public void setHanddestroyed(int handdestroyed) {
        // The parameter handdestroyed and the field Handdestroyed differ only in case, which is
        // why the assignment needs no this qualifier.
        Handdestroyed = handdestroyed;
    }


    public int getReceivedType() {
        return receivedType;
    }

    public void setReceivedType(int receivedType) {
        this.receivedType = receivedType;
    }

    public int getTestResult() {
        return testResult;
    }

    public void setTestResult(int testResult) {
        this.testResult = testResult;
    }
    public String getCity() {
        return city;
    }

    public int getCode() {
        return code;
    }

    public Date getCreateTime() {
        return createTime;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPassword() {
        return password;
    }

    public String getProvince() {
        return province;
    }

    public String getResult() {
        return result;
    }

    public String getRole() {
        return role;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that Date also change this user's
     * createTime; setUpdateTime behaves the same way.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getTakePhotos() {
        return takePhotos;
    }

    public void setTakePhotos(int takePhotos) {
        this.takePhotos = takePhotos;
    }


    public int getQrCode() {
        return qrCode;
    }

    public void setQrCode(int qrCode) {
        this.qrCode = qrCode;
    }
}
