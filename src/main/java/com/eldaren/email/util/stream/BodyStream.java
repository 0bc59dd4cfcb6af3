package com.eldaren.email.util.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Hands a part body to readers that may close it. Closing this stream leaves the wrapped body
 * open, so the parser can still drain whatever the reader left unread.
 */
public class BodyStream extends FilterInputStream {

    public BodyStream(InputStream in) {
        super(in);
    }

    @Override
    public void close() {
        // the wrapped body stays open for the parser
    }
}
