/*
 * Marker annotation with no members, kept only in class files by default.
 */
package com.melraro.va.app;

public @interface IntentExtra {

}
