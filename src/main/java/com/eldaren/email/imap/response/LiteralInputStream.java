/*
 * Reads an IMAP literal body from a peekable stream: the first length bytes pass through
 * unchanged, and after that bytes keep flowing until the next one is a delimiter character or the
 * stream ends. The delimiter is only peeked, never consumed. An empty delimiter array makes every
 * byte a delimiter, so reading stops exactly at length.
 */
package com.eldaren.email.imap.response;

import com.eldaren.email.helper.PeekableInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LiteralInputStream extends InputStream {
    private final PeekableInputStream source;
    private final int length;
    private final char[] delimiters;
    private int readCount = 0;

    public LiteralInputStream(PeekableInputStream in, int size, char[] terminator) {
        source = in;
        length = size;
        delimiters = 0 == terminator.length ? null : terminator;
    }

    @Override
    public int available() {
        // Counts only announced bytes still unread, so it is 0 once past length even if more bytes
        // follow before a delimiter.
        return Math.max(0, length - readCount);
    }

    private boolean isDelimiter(final int c) {
        if (null != delimiters) {
            for (char cc : delimiters) {
                if (c == cc) {
                    return true;
                }
            }
        } else {
            return true;
        }

        return false;
    }

    // Past the announced length, keeps reading until a delimiter or the end of the stream.
    @Override
    public int read() throws IOException {
        int data;
        // With length 3, delimiters {')'} and stream abcde), reads yield a, b, c, d, e, then -1
        // with ')' left unread.
        if (readCount < length) {
            readCount++;
            data = source.read();
        } else {
            int c = source.peek();
            if (-1 == c || isDelimiter(c)) {
                data = -1;
            } else {
                readCount++;
                data = source.read();
            }
        }

        return data;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (byteOffset < 0
                || byteCount < 0
                || byteCount > buffer.length - byteOffset) {
            throw new IndexOutOfBoundsException();
        }

        if (byteCount == 0) {
            return 0;
        }

        int result = 0;
        if (readCount >= length) {
            int b;
            while (result < byteCount && -1 != (b = read())) {
                buffer[byteOffset + result] = (byte) b;
                result++;
            }
            if (0 == result) {
                return -1;
            }
        } else {
            // Capped at the remaining announced bytes, so one call never crosses into the
            // delimiter-bounded tail.
            result = source.read(buffer, byteOffset, Math.min(byteCount, length - readCount));
            if (result == -1) {
                return -1;
            }
            readCount += result;
        }

        return result;
    }
}
