/*
 * Keeps a literal's bytes in an array borrowed from ByteBufferPool. The array is filled through
 * openOutputStream and read back by openStream and getText up to the declared length.
 */
package com.eldaren.email.imap.elements;

import com.eldaren.email.utils.common.ByteBufferPool;
import com.eldaren.email.utils.common.PooledByteArrayOutStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class InMemoryLiteral extends Literal {
    private byte[] data;

    protected InMemoryLiteral(int length) {
        super(length);
    }

    @Override
    protected OutputStream openOutputStream() {
        data = ByteBufferPool.acquire(getLength());
        return new PooledByteArrayOutStream(data);
    }

    @Override
    public InputStream openStream() {
        // Reads stop at getLength, not at the array's size; after release data is null, so this
        // must not be called then.
        return new ByteArrayInputStream(data, 0, getLength());
    }

    @Override
    public String getText() {
        return (data == null) ? "" : new String(data, 0, getLength());
    }

    @Override
    public void release() {
        // Returns the array to the pool; afterwards getText gives "".
        ByteBufferPool.release(data);
        data = null;
        super.release();
    }
}
