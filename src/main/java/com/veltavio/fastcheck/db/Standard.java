/*
 * Serializable holder of an id with abs and cons doubles; setCons takes a float, which Java widens
 * to the double field on assignment.
 */
package com.veltavio.fastcheck.db;

import java.io.Serializable;

public class Standard implements Serializable{

	private int id;
	private double abs;
	private double cons;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public double getAbs() {
		return abs;
	}
	public void setAbs(double abs) {
		this.abs = abs;
	}
	public double getCons() {
		return cons;
	}
	public void setCons(float cons) {
		this.cons = cons;
	}
	
}
