/*
 * Single-method contract that maps a parameter array a and a value z to a double.
 */
package com.veltavio.fastcheck.jc.curvefit;

public interface UserFunction 
{
	public double userFunction(double a[], double z);
}
