/*
 * Keeps bytes in a 4096-byte circular array behind one lock; write and read each move their own
 * index and wrap it to 0 past the last slot, clear resets both, and isEmpty reports whether the
 * two indices are equal.
 */
package com.fenvono.protocol;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ByteRingBuffer
{
    private final Lock lock = new ReentrantLock();
    private byte[] buffer;
    private int writeIndex;
    private int readIndex;
    private int capacity;

    public ByteRingBuffer( int size )
    {
        super ();
        this.writeIndex = 0;
        this.readIndex = 0;
        // Capacity is 4096 whatever size is passed.
        this.capacity = 4096;
        this.buffer = new byte[ this.capacity ];
    }

    public final byte read()
    {
        this.lock.lock();
        // The wrap happens before the access, so an index left at 4096 by the previous call is
        // reset here.
        if ( this.readIndex > this.capacity - 1 )
        {
            this.readIndex = 0;
        }
        byte b = this.buffer[ this.readIndex++ ];
        this.lock.unlock();
        return b;
    }

    public final void write( byte value )
    {
        this.lock.lock();
        if ( this.writeIndex > this.capacity - 1 )
        {
            this.writeIndex = 0;
        }
        this.buffer[ this.writeIndex++ ] = value;
        this.lock.unlock();
    }

    public final void clear()
    {
        this.lock.lock();
        this.readIndex = 0;
        this.writeIndex = 0;
        this.lock.unlock();
    }

    public final boolean isEmpty()
    {
        this.lock.lock();
        boolean empty = this.readIndex == this.writeIndex;
        this.lock.unlock();
        return empty;
    }
}
