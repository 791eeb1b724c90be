/*
 * Serializable record of one test run. It names the tested item three ways: by id, by name and as
 * an embedded TestItem. It also holds the method, the result as text and as a value, reagent,
 * quality, memo, operator, creation date and photos. These fields are independent: setting
 * testItem does not fill testItemId or testItemName, so callers must set each one. All values
 * except testItemId stay null until set. The embedded item and photo list are serialized along
 * with the log.
 */
package com.veltavio.fastcheck.bean;

import com.veltavio.fastcheck.db.Photo;
import java.io.Serializable;
import java.util.List;

public class TestLog implements Serializable {

    private Integer id;
    private int testItemId;
    private String testItemName;
    private String testMethod;
    private String testResult;
    private String testResultValue;
    private String reagent;
    private String quality;
    private String memo;
    private String operator;
    private String createDate;
    private List<Photo> photos;
    private TestItem testItem;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getTestItemId() {
        return testItemId;
    }

    public void setTestItemId(int testItemId) {
        this.testItemId = testItemId;
    }

    public String getTestItemName() {
        return testItemName;
    }

    public void setTestItemName(String testItemName) {
        this.testItemName = testItemName;
    }

    public String getTestMethod() {
        return testMethod;
    }

    public void setTestMethod(String testMethod) {
        this.testMethod = testMethod;
    }

    public String getTestResult() {
        return testResult;
    }

    public void setTestResult(String testResult) {
        this.testResult = testResult;
    }

    public String getTestResultValue() {
        return testResultValue;
    }

    public void setTestResultValue(String testResultValue) {
        this.testResultValue = testResultValue;
    }

    public String getReagent() {
        return reagent;
    }

    public void setReagent(String reagent) {
        this.reagent = reagent;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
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

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public TestItem getTestItem() {
        return testItem;
    }

    public void setTestItem(TestItem testItem) {
        this.testItem = testItem;
    }
}
