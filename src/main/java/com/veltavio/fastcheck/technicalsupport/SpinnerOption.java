/*
 * Pairs a stored value with the text a spinner shows. Adapters display the text, while callers
 * read the value back; ActItemEdit parses it as an int.
 */
package com.veltavio.fastcheck.technicalsupport;

/**
 * A value with the text a spinner shows for it.
 */
public class SpinnerOption {
    private String value;
    private String text;

    public SpinnerOption(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    // ArrayAdapter shows toString()
    @Override
    public String toString() {
        return text;
    }
}
