/*
 * Serializable base that makes every subclass implement an Integer id getter and setter.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public abstract class Domain implements Serializable{

    public abstract Integer getId();
    public abstract void setId(Integer id);
}
