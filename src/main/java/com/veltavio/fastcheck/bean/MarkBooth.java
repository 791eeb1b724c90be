/*
 * Serializable record of one booth: its id, the markid it belongs to, a booth number, the mkname
 * and a booth name. Every field is public and also has a getter and setter, so a direct field
 * write and a setter call change the same value; nothing is validated, and the Integer fields read
 * null until set.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class MarkBooth implements Serializable{

    public Integer id;

    public Integer markid;

    public String boothnumber;

    public String mkname;

    public String boothName;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getMarkid() {
        return markid;
    }

    public void setMarkid(Integer markid) {
        this.markid = markid;
    }

    public String getBoothnumber() {
        return boothnumber;
    }

    public void setBoothnumber(String boothnumber) {
        this.boothnumber = boothnumber;
    }

    public String getMkname() {
        return mkname;
    }

    public void setMkname(String mkname) {
        this.mkname = mkname;
    }

    public String getBoothName() {
        return boothName;
    }

    public void setBoothName(String boothName) {
        this.boothName = boothName;
    }
}
