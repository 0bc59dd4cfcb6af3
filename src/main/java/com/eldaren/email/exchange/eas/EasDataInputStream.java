/*
 * Wraps a stream so that reading stops at the first zero byte: that byte is reported as end of
 * stream (-1), and later reads return -1 without touching the source.
 */
package com.eldaren.email.exchange.eas;

import java.io.IOException;
import java.io.InputStream;

public class EasDataInputStream extends InputStream {

    private boolean endReached = false;
    private final InputStream source;

    public EasDataInputStream(InputStream source){
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int value = -1;
        if (!endReached) {
            value = source.read();
        }
        if (value == 0) {
            endReached = true;
            return -1;
        } else {
            return value;
        }
    }

}
