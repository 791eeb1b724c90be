/*
 * Serializable photo row with its own id, an int logId and the image's file path as text; nothing
 * here checks that the path exists.
 */
package com.veltavio.fastcheck.db;

import java.io.Serializable;

public class Photo implements Serializable {

    private int id;
    private int logId;
    private String filePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
