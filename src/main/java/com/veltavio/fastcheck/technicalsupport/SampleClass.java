/*
 * Holds a sample class's name, its short form and a sort key, each behind a plain getter and
 * setter.
 */
package com.veltavio.fastcheck.technicalsupport;

/**
 * One row of t_sampleclass: a sample class.
 */
public class SampleClass {
    long id;
    String name;    //名称
    String shortcut;    //简拼
    /**
     * A long ordering key that callers sort by; the class itself never does.
     */
    long sort;    //排序

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortcut() {
        return shortcut;
    }

    public void setShortcut(String shortcut) {
        this.shortcut = shortcut;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }
}
