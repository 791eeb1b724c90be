/*
 * Serializable holder for a device's alias and name, both null until set.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class DeviceBean implements Serializable {

    private String alias;
    private String name;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
