/*
 * Plain holder for one sample row with a numeric id and sort order; its fields are
 * package-private, so classes in this package can fill them directly without the setters.
 */
package com.veltavio.fastcheck.database;

/**
 * One row of t_sample: a sample name under a sample class.
 */
public class Sample {
    /**
     * Zero until set; nothing in this class assigns an id.
     */
    long id;
    String sampleClass;    //样品种类
    String name;    //样品名称
    String shortcut;    //简拼
    long sort;    //排序

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSampleClass() {
        return sampleClass;
    }

    public void setSampleClass(String sampleClass) {
        this.sampleClass = sampleClass;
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
