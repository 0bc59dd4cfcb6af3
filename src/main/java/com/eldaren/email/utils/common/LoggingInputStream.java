/*
 * Echoes each byte read through the filter to the debug log, one line at a time. Reads return
 * their data unchanged, while appendByte builds the current line. That line is emitted at each
 * newline and once more on close. Carriage returns are dropped, printable ASCII is kept as it is,
 * and any other byte appears as a hex escape.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.log.LogUtils;

import java.io.FilterInputStream;
import java.io.IOException;

public class LoggingInputStream extends FilterInputStream {
    /**
     * If false, we'll avoid logging if nothing was read.
     */
    private boolean forceLog;
    private String prefix;
    private StringBuilder line;

    private void resetLine() {
        line = new StringBuilder(prefix);
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if (result != -1) {
            appendByte(result);
        }
        return result;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result = super.read(buffer, offset, length);
        // Only the bytes actually read are logged; a result of -1 at end of stream skips the loop.
        int count = result;
        while (count > 0) {
            appendByte(buffer[offset] & 0xFF);
            count--;
            offset++;
        }
        return result;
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

    protected LoggingInputStream() {
        super(null);
    }
}
