/*
 * Declares an empty class with no fields or methods.
 */
package com.melraro.client;

public class PUCamera {

	
}
