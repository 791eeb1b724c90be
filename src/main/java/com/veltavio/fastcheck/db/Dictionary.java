/*
 * Plain record mapped by the xUtils Table annotation to the dictionary table, holding a dictionary
 * type, an integer id and a last update time, each with a getter and a setter.
 */
package com.veltavio.fastcheck.db;

import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.Date;

@Table(name = "dictionary")
public class Dictionary implements Serializable {

	private String dictionaryType;
	private int id;
	private java.util.Date updateTime;

	public String getDictionaryType() {
		return dictionaryType;
	}

	public int getId() {
		return id;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setDictionaryType(String dictionaryType) {
		this.dictionaryType = dictionaryType;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

}
