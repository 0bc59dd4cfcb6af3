/*
 * Holds a byte array and a separately set length; setData keeps the caller's array rather than
 * copying it.
 */
package com.eldaren.email.sync.session;

public class Blob {
    private byte[] data;
    private int length;

    public byte[] getData() {
        return this.data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
