/*
 * Uses a caller-supplied array as the ByteArrayOutputStream buffer, lets it be swapped after
 * resetting the count, and reads the written bytes back through an input stream without copying.
 */
package com.eldaren.email.utils.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class PooledByteArrayOutStream extends ByteArrayOutputStream {

    public PooledByteArrayOutStream(byte[] buffer) {
        super.buf = buffer;
    }

    public void replaceBuffer(byte[] newBuffer){
        super.reset();
        super.buf = newBuffer;
    }

    public InputStream toInputStream(){
         return new ByteArrayInputStream(buf, 0, count);
    }
}
