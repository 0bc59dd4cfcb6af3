/*
 * Reads one dot-terminated POP3 multi-line body from the source. It removes the leading dot of
 * stuffed lines and reports end of data at the terminating line.
 */
package com.eldaren.email.pop;

import java.io.IOException;
import java.io.InputStream;

public class PopResponseInputStream extends InputStream {
    private InputStream source;
    private boolean afterLineEnd = true;
    private boolean ended;

    public PopResponseInputStream(InputStream source) {
        this.source = source;
    }

    @Override
    public int read() throws IOException {
        int ch;
        if (ended) {
            ch = -1;
        } else {
            ch = source.read();
            // At a line start the dot is dropped. If the next byte is a carriage return, this is
            // the terminator and its newline is consumed; any other byte, such as the second dot
            // of a doubled dot, is returned as data.
            if (afterLineEnd && ch == '.') {
                ch = source.read();
                if (ch == '\r') {
                    ended = true;
                    source.read();
                    return -1;
                }
            }
            // Tracking the newline means only the first byte of the stream and of each line is
            // checked for a dot.
            afterLineEnd = ch == '\n';
        }
        return ch;
    }
}
