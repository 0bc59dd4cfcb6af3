/*
 * Collects bytes in an array borrowed from SharedBufferPool, with count marking the valid prefix.
 * Appends grow the array by at least doubling it. Callers read, trim or reset that prefix, and
 * call release to hand the array back to the pool, after which the buffer is not used again.
 */
package com.eldaren.email.mime;

import com.eldaren.email.helper.SharedBufferPool;

/**
 * Simple growable byte[]. This version is not thread-safe.
 */
public class GrowableBuffer {
    private int count;
    private byte[] buffer;

    public GrowableBuffer(int size) {
        if (size < 0)
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        buffer = SharedBufferPool.getBuffer(size);
    }

    private void grow(int targetBufferSize) {
        // The new length is at least double the old one, so repeated small appends cost amortised
        // constant time; for example, length 1024 with target 1100 gives 2048. Only the valid
        // bytes are copied before the old array is returned to the pool.
        byte[] tmpBuffer = SharedBufferPool.getBuffer(Math.max(buffer.length << 1, targetBufferSize));
        System.arraycopy(buffer, 0, tmpBuffer, 0, count);
        SharedBufferPool.returnBuffer(buffer);
        buffer = tmpBuffer;
    }

    public void append(byte[] b, int offset, int length) {
        if (b == null) {
            return;
        }
        // The (offset + length) < 0 test catches int overflow, such as offset 10 with length
        // Integer.MAX_VALUE, which would otherwise wrap and pass the upper-bound check.
        if ((offset < 0) || (offset > b.length) || (length < 0) ||
                ((offset + length) < 0) || ((offset + length) > b.length)) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return;
        }
        int newcount = count + length;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        System.arraycopy(b, offset, buffer, count, length);
        count = newcount;
    }

    public void appendByte(int b) {
        int newcount = count + 1;
        if (newcount > buffer.length) {
            grow(newcount);
        }
        buffer[count] = (byte) b;
        count = newcount;
    }
    
    public byte[] toByteArray() {
        byte newbuf[] = new byte[count];
        if (count > 0) {
            System.arraycopy(buffer, 0, newbuf, 0, count);
        }
        return newbuf;
    }

    /**
     * Copies into dest from index 0 and returns the number of bytes copied; if startPos is at or
     * past count, nothing is copied and the result is zero or negative.
     */
    public int copyTo(byte[] dest, int startPos, int requestLength) {
        int bytesToCopy = Math.min(requestLength, count - startPos);
        if (bytesToCopy > 0) {
            System.arraycopy(buffer, startPos, dest, 0, bytesToCopy);
        }
        return bytesToCopy;
    }

    public byte byteAt(int pos) {
        if (pos < 0 || pos >= count) {
            throw new IndexOutOfBoundsException();
        }
        return buffer[pos];
    }

    public int size() {
        return count;
    }

    /**
     * Returns the backing array itself, which may be longer than size(); only the first size()
     * bytes hold data.
     */
    public byte[] getBuffer() {
        return buffer;
    }

    public void setSize(int newSize) {
        if (newSize < 0 || newSize > buffer.length) {
            throw new IndexOutOfBoundsException();
        }
        count = newSize;
    }

    public void remove(int start, int length) {
        if (start < 0 || start > count || length < 0 ||
                (start + length) < 0 || (start + length) > count) {
            throw new IndexOutOfBoundsException();
        } else if (length == 0) {
            return;
        }
        // Shifts the tail left over the removed range: count 10 with remove(2, 3) moves bytes 5 to
        // 9 into 2 to 6 and leaves count at 7.
        int numToCopy = count - start - length;
        if (numToCopy > 0) {
            System.arraycopy(buffer, start + length, buffer, start, numToCopy);
        }
        count -= length;
    }

    @Override
    public String toString() {
        return new String(toByteArray());
    }

    public void release() {
        if (buffer != null) {
            SharedBufferPool.returnBuffer(buffer);
            buffer = null;
        }
    }
}
