/*
 * Serializable record of one destruction entry: its code, a file reference, memo, operator,
 * creation date as text, an upload marker and hand-typed info, with a WorkOrder attached only in
 * memory.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Transient;
import java.io.Serializable;

public class DestroyLog implements Serializable {

    private int id;
    private String code;
    /**
     * Only the string is stored; this class never reads or writes a file.
     */
    private String file;
    private String memo;
    private String operator;
    private String createDate;
    /**
     * An int rather than a boolean; nothing here limits its values, so callers define what they
     * mean.
     */
    private int haveUpload;
    private String handInputInfo;
    /**
     * Transient keeps workOrder out of the xUtils table; whether it survives Java serialization
     * with the log depends on WorkOrder being Serializable.
     */
    @Transient
    private WorkOrder workOrder;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public int getHaveUpload() {
        return haveUpload;
    }

    public void setHaveUpload(int haveUpload) {
        this.haveUpload = haveUpload;
    }

    public String getHandInputInfo() {
        return handInputInfo;
    }

    public void setHandInputInfo(String handInputInfo) {
        this.handInputInfo = handInputInfo;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }
}
