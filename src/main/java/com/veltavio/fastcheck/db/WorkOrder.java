/*
 * Work order for a sample, stored by xUtils in the workOrder table, with task, client, address and
 * stall fields, sample code, name, origin, type and third-level sample fields, several codes, and
 * status values. The related destroy, collection, receive and test logs are transient fields, so
 * they are not columns and must be loaded and attached separately. Two getters create empty
 * objects on first access, which lets callers add to the collection log or the test log list
 * without a null check.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.veltavio.fastcheck.bean.ReceiveLog;
import com.veltavio.fastcheck.bean.TestLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Table(name = "workOrder")
public class WorkOrder implements Serializable {

	/**
	 * Not persisted; it stays null until setDestroyLogs is called, unlike the collection log and
	 * test logs below, which are created lazily.
	 */
	@Transient
	private List<DestroyLog> destroyLogs;// 报废建议

	public List<DestroyLog> getDestroyLogs() {
		return destroyLogs;
	}

	public void setDestroyLogs(List<DestroyLog> destroyLogs) {
		this.destroyLogs = destroyLogs;
	}

	/**
	 * Every new instance starts at -1; the capitalised name differs from the setter parameter
	 * clickedID, so the setter assigns it without this.
	 */
	private int ClickedID = -1;// 标记被点击了,-1为没点击

	/**
	 * Plain int that starts at 0; no values for it are interpreted anywhere in this class.
	 */
	private int flag;
	private String stallNoId;
	private String refuseReason;
	private String taskName;

	private String addressName;

	public int getClickedID() {
		return ClickedID;
	}

	public void setClickedID(int clickedID) {
		ClickedID = clickedID;
	}

	// 样品
	private String sampleCode;
	private String sampleName;
	private String sampleOriginCode;
	private String sampleOriginName;
	private String sampleTypeCode;
	private String sampleTypeName;
	private String sampleThreeCode;
	/**
	 * Boxed Integer, so unlike the int fields it can hold null, which is its starting value.
	 */
	private Integer markId;
	private String sampleThree;

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	private int total;

	public Integer getMarkId() {
		return markId;
	}

	public void setMarkId(Integer markId) {
		this.markId = markId;
	}

	public String getStallNoId() {
		return stallNoId;
	}

	public void setStallNoId(String stallNoId) {
		this.stallNoId = stallNoId;
	}

	public Integer getHaveUpload() {
		return haveUpload;
	}

	public void setHaveUpload(Integer haveUpload) {
		this.haveUpload = haveUpload;
	}

	public String getSampleThreeCode() {
		return sampleThreeCode;
	}

	public void setSampleThreeCode(String sampleThreeCode) {
		this.sampleThreeCode = sampleThreeCode;
	}

	public String getSampleThree() {
		return sampleThree;
	}

	public void setSampleThree(String sampleThree) {
		this.sampleThree = sampleThree;
	}

	/**
	 * Also boxed and null by default, so a caller that unboxes getHaveUpload into an int must
	 * check for null first.
	 */
	private Integer haveUpload;
	private String clientName;

	private int id;
	private String code;

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientName() {
		return clientName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getTaskName() {
		return taskName;
	}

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

	public String getAddressName() {
		return addressName;
	}

	public void setAddressName(String addressName) {
		this.addressName = addressName;
	}

	public String getSampleCode() {
		return sampleCode;
	}

	public void setSampleCode(String sampleCode) {
		this.sampleCode = sampleCode;
	}

	public String getSampleName() {
		return sampleName;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}

	public String getSampleOriginCode() {
		return sampleOriginCode;
	}

	public void setSampleOriginCode(String sampleOriginCode) {
		this.sampleOriginCode = sampleOriginCode;
	}

	public String getSampleOriginName() {
		return sampleOriginName;
	}

	public void setSampleOriginName(String sampleOriginName) {
		this.sampleOriginName = sampleOriginName;
	}

	public String getSampleTypeCode() {
		return sampleTypeCode;
	}

	public void setSampleTypeCode(String sampleTypeCode) {
		this.sampleTypeCode = sampleTypeCode;
	}

	public String getSampleTypeName() {
		return sampleTypeName;
	}

	public void setSampleTypeName(String sampleTypeName) {
		this.sampleTypeName = sampleTypeName;
	}
	@Transient
	private CollectionLog collectionLog;

	/**
	 * Lazily creates an empty CollectionLog on the first call and keeps it, so this never returns
	 * null; setCollectionLog(null) only lasts until the next get.
	 */
	public CollectionLog getCollectionLog() {
		if (collectionLog == null) {
			collectionLog = new CollectionLog();
		}
		return collectionLog;
	}

	public void setCollectionLog(CollectionLog collectionLog) {
		this.collectionLog = collectionLog;
	}
	@Transient
	private ReceiveLog receiveLog;

	/**
	 * Unlike the collection and test log getters, this returns null when no receive log has been
	 * set.
	 */
	public ReceiveLog getReceiveLog() {
		return receiveLog;
	}

	public void setReceiveLog(ReceiveLog receiveLog) {
		this.receiveLog = receiveLog;
	}
	@Transient
	private ArrayList<TestLog> testLogs;

	/**
	 * Same lazy pattern as getCollectionLog: an empty ArrayList is created and kept on first
	 * access, so callers can add entries straight away.
	 */
	public ArrayList<TestLog> getTestLogs() {
		if (testLogs == null) {
			testLogs = new ArrayList<TestLog>();
		}
		return testLogs;
	}

	public void setTestLogs(ArrayList<TestLog> testLogs) {
		this.testLogs = testLogs;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getRefuseReason() {
		return refuseReason;
	}

	public void setRefuseReason(String refuseReason) {
		this.refuseReason = refuseReason;
	}

	private String shCode;

	public String getShCode() {
		return shCode;
	}

	public void setShCode(String shCode) {
		this.shCode = shCode;
	}

	private String cyhCode;

	public String getCyhCode() {
		return cyhCode;
	}

	public void setCyhCode(String cyhCode) {
		this.cyhCode = cyhCode;
	}
}
