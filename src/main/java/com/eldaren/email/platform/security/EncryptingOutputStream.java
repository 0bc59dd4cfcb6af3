/*
 * Base filter stream for encrypting output; setEncryption switches encryption on or off and, when
 * turning it on, hands over a buffer and its usable length.
 */
package com.eldaren.email.platform.security;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public abstract class EncryptingOutputStream extends FilterOutputStream {
    protected boolean encrypting = false;
    protected byte[] buffer;
    protected int bufferLength;

    public EncryptingOutputStream(OutputStream out) { super(out); }

    /**
     * Turning encryption off leaves the earlier buffer and length in place.
     */
    public void setEncryption(boolean on, byte[] buf, int bufLen) {
        encrypting = on;
        if (encrypting) {
            buffer = buf;
            bufferLength = bufLen;
        }
    }

    public abstract boolean isEncrypting();
}
