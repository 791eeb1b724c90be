/*
 * Plain holder for an integer value with its minimum, maximum and unit text.
 */
package com.melraro.client;

public class AttributeValue
{
    public int Value;
    public int Min;
    public int Max;
    public String Unit;
}
