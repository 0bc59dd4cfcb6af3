/*
 * Echoes each byte written through the filter to the debug log, one line at a time. Writes go to
 * the wrapped stream first, then appendByte builds the current line. That line is emitted at each
 * newline and once more on close. Carriage returns are dropped, printable ASCII is kept and other
 * bytes become hex escapes.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.log.LogUtils;

import java.io.FilterOutputStream;
import java.io.IOException;

public class LoggingOutputStream extends FilterOutputStream {
    /**
     * If false, we'll avoid logging if nothing was written.
     */
    private boolean forceLog;
    private String prefix;
    private StringBuilder line;

    private void resetLine() {
        line = new StringBuilder(prefix);
    }

    @Override
    public void flush() throws IOException {
        super.flush();
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Calling out directly skips FilterOutputStream's per-byte fallback through write(int),
        // which would log every byte a second time.
        out.write(buffer, offset, length);
        for (int i = offset; i < offset + length; i++) {
            appendByte(buffer[i]);
        }
    }

    @Override
    public void write(int oneByte) throws IOException {
        super.write(oneByte);
        appendByte(oneByte);
    }

    private void appendByte(int b) {
        if (b == '\r') {
            return;
        }
        else if (b == '\n') {
            flushLine();
        }
        else if (b >= 0x20 && b <= 0x7E) {
            line.append((char)b);
        }
        else {
            line.append("\\x").append(CharsetUtility.toHexString(b));
        } 
    }

    private void flushLine() {
        // A line holding nothing past the prefix is logged only when forceLog is set.
        if (forceLog || line.length() > prefix.length()) {
            LogUtils.debug("JadeMail", line.toString());
            resetLine();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        flushLine();
    }

    protected LoggingOutputStream() {
        super(null);
    }
}
