/*
 * Serializable text template row with an int id, an int parentId and an int type that nothing here
 * validates, and the template text itself in content.
 */
package com.veltavio.fastcheck.db;

import java.io.Serializable;

public class Templet implements Serializable {

    private int id;
    private int parentId;
    private int type;
    private String content;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
