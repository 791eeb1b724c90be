/*
 * Serializable record with an id, an integer result, a creation date kept as a string, an
 * operator, a memo, and lists of test items and photos. The lists are stored as given and stay
 * null until set. Serializing a record also serializes both lists, so their element types must be
 * serializable as well.
 */
package com.veltavio.fastcheck.bean;

import com.veltavio.fastcheck.db.Photo;
import java.io.Serializable;
import java.util.List;

public class ReceiveLog implements Serializable {

    private int id;
    private int result;
    private String createdate;
    private String operator;
    private String memo;
    private List<TestItem> items;
    private List<Photo> photos;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public List<TestItem> getItems() {
        return items;
    }

    public void setItems(List<TestItem> items) {
        this.items = items;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }
}
