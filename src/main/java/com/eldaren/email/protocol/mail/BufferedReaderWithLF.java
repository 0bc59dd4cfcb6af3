/*
 * Wraps a Reader with its own char buffer and hands out text one line at a time, keeping each
 * line's ending '\n' or '\r' in the returned string. fill refills the whole buffer only after
 * position has caught up with limit, and readLine consumes up to and including the first
 * line-ending character it finds. The bulk read method always throws, so callers read through
 * readLine only, under the Reader's lock.
 */
package com.eldaren.email.protocol.mail;

import java.io.IOException;
import java.io.Reader;

public class BufferedReaderWithLF extends Reader {

    private char[] buffer;

    /**
     * Index of the next unread char; it stays at or below limit.
     */
    private int position;

    /**
     * End of the valid chars in buffer from the last successful fill.
     */
    private int limit;

    private Reader reader;

    public BufferedReaderWithLF(Reader in) {
        this(in, 8192);
    }

    public BufferedReaderWithLF(Reader in, int size) {
        super(in);
        if (size <= 0) {
            throw new IllegalArgumentException("size <= 0");
        }
        this.reader = in;
        buffer = new char[size];
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            reader.close();
            buffer = null;
        }
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        throw new IOException("this operation is forbidden");
    }

    private int fill() throws IOException {
        int result = 0;
        if (position >= limit) {
            // Position past limit means the counters are inconsistent, so reading stops with an
            // exception.
            if (position > limit) {
                throw new IllegalStateException();
            }
            int resultRead = reader.read(buffer, 0, buffer.length);
            // On end of stream the counters are left unchanged and -1 is passed back to readLine.
            if (resultRead > 0) {
                position = 0;
                limit = resultRead;
            }
            result = resultRead;
        }
        return result;
    }

    /**
     * Reads a line including its line ending character.
     */
    public String readLine() throws IOException {
        synchronized (lock) {
            /*
             * Fast optimization to avoid the overhead of a StringBuilder in the
             * case that there is a line in the buffer
             */
            for (int previous = position; previous < limit; previous++) {
                char ch = buffer[previous];
                // A "\r\n" pair ends the line at '\r'; the '\n' is then returned as the next
                // one-char line.
                if (ch == '\n' || ch == '\r') {
                    String line = new String(buffer, position, previous - position + 1);
                    position = previous + 1;
                    return line;
                }
            }
            StringBuilder result = new StringBuilder(limit - position + 80);
            result.append(buffer, position, limit - position);
            while (true) {
                // Marks every buffered char as taken, so fill reads a fresh chunk.
                position = limit;
                int next = fill();
                if (next == -1) {
                    // A final fragment with no line ending is still returned; null comes back only
                    // when nothing is left.
                    return result.length() > 0 ? result.toString() : null;
                }
                for (int previous = position; previous < limit; previous++) {
                    char ch = buffer[previous];
                    if (ch == '\n' || ch == '\r') {
                        result.append(buffer, position, previous - position + 1);
                        position = previous + 1;
                        return result.toString();
                    }
                }
                result.append(buffer, position, limit - position);
            }
        }
    }
}
