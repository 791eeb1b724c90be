/*
 * Callback that receives a block of bytes through onData.
 */
package com.fenvono.protocol;

public interface DataListener
{
    void onData( byte[] data );
}
