/*
 * Carries one result as an integer qualitative value plus abs and cons doubles with plain
 * accessors; unlike its neighbours it has no table annotation and is not Serializable.
 */
package com.veltavio.fastcheck.db;

public class TestResult {
	private int qualitative;
	private double abs;
	private double cons;

	public double getAbs() {
		return abs;
	}

	public void setAbs(double abs) {
		this.abs = abs;
	}

	public double getCons() {
		return cons;
	}

	public void setCons(double cons) {
		this.cons = cons;
	}

	public int getQualitative() {
		return qualitative;
	}

	public void setQualitative(int qualitative) {
		this.qualitative = qualitative;
	}

}
