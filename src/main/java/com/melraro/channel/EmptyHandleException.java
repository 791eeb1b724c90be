/*
 * Unchecked exception with a fixed message, for a data channel that has no handle.
 */
package com.melraro.channel;

/**
 * Thrown by a data channel used after close() or before a successful create().
 */
public class EmptyHandleException extends RuntimeException {
    public EmptyHandleException() {
        super("the data channel has no handle");
    }
}
