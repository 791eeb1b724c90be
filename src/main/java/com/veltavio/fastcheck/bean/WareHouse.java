/*
 * Serializable warehouse with an id and a name.
 */
package com.veltavio.fastcheck.bean;

import java.io.Serializable;

public class WareHouse implements Serializable {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 选择列表中显示仓库名称
     */
    @Override
    public String toString() {
        // Only the name shows, so two warehouses with the same name look alike in a selection
        // list.
        return name;
    }
}
