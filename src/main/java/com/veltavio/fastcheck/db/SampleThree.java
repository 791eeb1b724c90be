/*
 * Sample category record stored by xUtils in the sampleThree table, with a numeric code, an
 * integer id, an upper-level id held as a string, a simple name and an integer state.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;

@Table(name = "sampleThree")
public class SampleThree implements Serializable {

	private static final long serialVersionUID = -4277848893988757024L;
	private int code;
	private int id;
	/**
	 * These two fields start with a capital letter, so the lowercase setter parameters never
	 * shadow them and the setters assign them without a this prefix.
	 */
	private String UpperLevelsId;
	private String SimpleName;
	private int state;

	public int getId() {
		return id;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUpperLevelsId() {
		return UpperLevelsId;
	}

	public void setUpperLevelsId(String upperLevelsId) {
		UpperLevelsId = upperLevelsId;
	}

	public String getSimpleName() {
		return SimpleName;
	}

	public void setSimpleName(String simpleName) {
		SimpleName = simpleName;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
