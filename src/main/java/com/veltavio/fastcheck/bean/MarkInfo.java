/*
 * Serializable account record holding ids (id, userid, mainid, markid), a username, an mkloginid
 * and mkpass pair, detectkind, and a separate ictAccount and ictPassword pair. Every field is
 * public and is mirrored by a getter and setter, so either route reads and writes the same value;
 * no setter checks its input.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class MarkInfo implements Serializable{

    public Integer id;

    public String username;

    public String mkname;

    public String mkpass;

    public String mkloginid;

    /**
     * Boxed Integer rather than int, so an unset detectkind reads as null instead of 0, and a
     * caller that unboxes it must check for null first.
     */
    public Integer detectkind;

    public Integer userid;

    public Integer mainid;

    public Integer markid;

    /**
     * Held apart from mkloginid and mkpass as its own pair; setting one pair never changes the
     * other.
     */
    public String ictAccount;

    public String ictPassword;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getMkname() {
        return mkname;
    }

    public void setMkname(String mkname) {
        this.mkname = mkname;
    }

    public String getMkpass() {
        return mkpass;
    }

    public void setMkpass(String mkpass) {
        this.mkpass = mkpass;
    }

    public String getMkloginid() {
        return mkloginid;
    }

    public void setMkloginid(String mkloginid) {
        this.mkloginid = mkloginid;
    }

    public Integer getDetectkind() {
        return detectkind;
    }

    public void setDetectkind(Integer detectkind) {
        this.detectkind = detectkind;
    }

    public Integer getUserid() {
        return userid;
    }

    public void setUserid(Integer userid) {
        this.userid = userid;
    }

    public Integer getMainid() {
        return mainid;
    }

    public void setMainid(Integer mainid) {
        this.mainid = mainid;
    }

    public Integer getMarkid() {
        return markid;
    }

    public void setMarkid(Integer markid) {
        this.markid = markid;
    }

    public String getIctAccount() {
        return ictAccount;
    }

    public void setIctAccount(String ictAccount) {
        this.ictAccount = ictAccount;
    }

    public String getIctPassword() {
        return ictPassword;
    }

    public void setIctPassword(String ictPassword) {
        this.ictPassword = ictPassword;
    }
}
