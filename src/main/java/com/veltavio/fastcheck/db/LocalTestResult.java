/*
 * Holds one locally stored test result: batch, test item, time, device index, an upload flag and
 * the cloth board readings. The readings exist twice, once as a JSON string that is an ordinary
 * column and once as a list that xUtils skips because it is transient. Nothing in this class
 * converts between the two, so whoever builds or reads the object must fill the string from the
 * list, or parse the list from the string.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Transient;
import com.veltavio.fastcheck.jc.ClothBoards;

import java.io.Serializable;
import java.util.List;

public class LocalTestResult implements Serializable {

    private int id;//主键id
    private int batchNo;//批次号
    private String clothBoardsListStr;//ClothBoards的json字符串;
    private long time;
    private String testItem;
    private int testflag;//0未传1已成功
    private int deviceIndex;
    /**
     * Excluded from the table, so on an object read back from the database this stays null until
     * it is set from clothBoardsListStr.
     */
    @Transient
    private List<ClothBoards> clothBoardsList;

    public LocalTestResult() {
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public void setDeviceIndex(int deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    /**
     * Reads testflag under the name flag, so the accessors and the stored field have different
     * names; searching for testflag will not find these methods.
     */
    public int getFlag() {
        return testflag;
    }

    public void setFlag(int flag) {
        this.testflag = flag;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTestItem() {
        return testItem;
    }

    public void setTestItem(String testItem) {
        this.testItem = testItem;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getClothBoardsListStr() {
        return clothBoardsListStr;
    }

    public void setClothBoardsListStr(String clothBoardsListStr) {
        this.clothBoardsListStr = clothBoardsListStr;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public List<ClothBoards> getClothBoardsList() {
        return clothBoardsList;
    }

    public void setClothBoardsList(List<ClothBoards> clothBoardsList) {
        this.clothBoardsList = clothBoardsList;
    }

    @Override
    public String toString() {
        return "LocalTestResult{" +
                "id=" + id +
                ", batchNo=" + batchNo +
                ", clothBoardsListStr='" + clothBoardsListStr + '\'' +
                ", time=" + time +
                ", testItem='" + testItem + '\'' +
                ", testflag=" + testflag +
                ", deviceIndex=" + deviceIndex +
                ", clothBoardsList=" + clothBoardsList +
                '}';
    }
}
