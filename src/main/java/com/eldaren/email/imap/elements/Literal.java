/*
 * Base class for IMAP literals, the {n}-prefixed byte blocks whose content is copied out of the
 * input when created rather than referenced by a span. create picks storage by size, then readFrom
 * copies the stream into the subclass's output. release marks the literal destroyed, and
 * subclasses free their storage before calling it.
 */
package com.eldaren.email.imap.elements;

import com.eldaren.email.utils.common.ByteBufferPool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public abstract class Literal extends ImapString {
    /**
     * Zero-length placeholder: its getText is "", and both stream methods throw.
     */
    public static final Literal DUMMY = new Literal(0) {
        @Override
        protected OutputStream openOutputStream() {
            throw new RuntimeException("Can't get output stream from DummyLiteral");
        }

        @Override
        public InputStream openStream() {
            throw new RuntimeException("Can't get as stream from DummyLiteral");
        }
    };

    protected Literal(int length) {
        super(0, 0);
        this.length = length;
    }

    public static Literal create(InputStream input, int length) throws IOException {
        // If this is larger than 200K, go to a temp file
        Literal literal;
        // 204800 is 200 × 1024, so a 300000-byte literal goes to a temp file and a 1000-byte one
        // stays in memory.
        if (length > 204800) {
            literal = new TempFileLiteral(length);
        } else {
            literal = new InMemoryLiteral(length);
        }
        literal.readFrom(input);
        return literal;
    }

    private void readFrom(InputStream input) throws IOException {
        OutputStream output = openOutputStream();
        byte[] buffer = ByteBufferPool.acquire();
        try {
            // copyLarge reads until the input ends, so the caller must pass a stream bounded to
            // the literal's length.
            IOUtils.copyLarge(input,output,buffer);
        } finally {
            ByteBufferPool.release(buffer);
        }
        output.close();
    }

    protected abstract OutputStream openOutputStream() throws IOException;

    public int getLength() {
        return length;
    }

    @Override
    public void release() {
        destroyed = true;
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    protected final void checkNotDestroyed() {
        // Lets subclasses fail fast when they are used after release.
        if (destroyed) {
            throw new RuntimeException("Literal Already destroyed");
        }
    }

    private boolean destroyed = false;
    private final int length;
}
