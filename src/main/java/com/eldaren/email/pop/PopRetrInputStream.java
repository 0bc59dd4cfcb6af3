/*
 * Turns the raw bytes that follow a RETR or TOP reply into the message body. A state machine in
 * fillBuffer scans each chunk from the source, copies body bytes into a pooled output buffer,
 * drops the leading dot of dot-stuffed lines and stops at the terminator. Bytes that could still
 * start the terminator are held back, and writePending replays them at the front of the next chunk
 * so patterns split across reads are still found. The read methods serve bytes from the buffer and
 * refill it on demand; drain consumes the rest without closing the source, while close also closes
 * it.
 */
package com.eldaren.email.pop;

import com.eldaren.email.helper.SharedBufferPool;

import java.io.IOException;
import java.io.InputStream;

// Reads the body of a multi-line POP3 response, removing dot-stuffing and
// ending at the terminating "CRLF.CRLF".
public class PopRetrInputStream extends InputStream
{
    private final InputStream source;
    private boolean closed = false;

    // -1: start of data, -3/-4: "." / ".\r" at start of data,
    // 0: inside a line, 1: CR, 2: CRLF, 3: CRLF".", 4: CRLF".\r", 5: end reached
    private int state = -1;
    /**
     * Output buffer taken from SharedBufferPool. It goes back to the pool once the end is reached,
     * on drain or on close, and is null after that.
     */
    private byte[] buffer = SharedBufferPool.getBuffer(4096);
    /**
     * readPos up to writePos is the range of decoded bytes not yet handed out.
     */
    private int readPos = 0;
    private int writePos = 0;

    public PopRetrInputStream(InputStream s) {
       source = s;
    }

    @Override
    public void close() throws IOException {
        releaseBuffer();
        source.close();
    }

    private void releaseBuffer() {
        if (buffer != null) {
            SharedBufferPool.returnBuffer(buffer);
            buffer = null;
        }
        closed = true;
    }

    @Override
    public int read() throws IOException {
        if (closed) {
            return -1;
        }
        while(true) {
            if (readPos < writePos) {
                // Masking to 0..255 keeps a byte such as 0xFF from being mistaken for -1, the end
                // of the stream.
                return buffer[readPos++] & 0xFF;
            } else {
                // fillBuffer can return 0 when a whole chunk was held back as pending, so the loop
                // keeps refilling until bytes appear or -1 ends the stream.
                if ((-1 == fillBuffer())) {
                    break;
                }
            }
        }
        releaseBuffer();
        return -1;
    }

    @Override
    public int read(final byte[] b, int off, final int len) throws IOException {
        if (closed) {
            return -1;
        }
        // With len 0 the loop never runs and -1 is returned.
        final int end = off + len;
        int total = 0;

        while(off < end) {
            int length = writePos - readPos;
            // After a refill nothing is copied in this pass, because length was 0, and the next
            // pass picks up the new bytes. At the end, bytes already copied are returned first,
            // and the next call sees closed and returns -1.
            if (length <= 0 && -1 == fillBuffer()) {
                releaseBuffer();
                return (total > 0) ? total : -1;
            }

            int wLen = Math.min(end - off, length);
            System.arraycopy(buffer, readPos, b, off, wLen);
            readPos += wLen;
            off += wLen;
            total += wLen;
        }

        return (total > 0) ? total : -1;
    }

    /**
     * Returns the number of decoded bytes now in buffer, which may be 0, or -1 at the end.
     * nonPending is the index in temp where bytes not yet copied start; a dropped dot is skipped
     * by moving nonPending past it.
     */
    private int fillBuffer() throws IOException {
        int result = -1;
        int nonPending = 0;
        // State 5 means the terminator was already consumed, so the source is not read again.
        if (5 == state) {
            return result;
        }

        writePos = 0;
        readPos = 0;
        byte[] temp = SharedBufferPool.getBuffer(4096);
        try {
            int pending = writePending(temp, 0);
            // Reading at most the buffer's length minus the replayed bytes keeps the output, which
            // is never longer than the input, inside buffer.
            int tempLen = Math.min(temp.length, buffer.length);
            int len = source.read(temp, pending, tempLen - pending);

            // The source ended before the terminator. Outside state 0, an IOException names the
            // state; in state 0 the stream just ends.
            if (len == -1) {
                if (state != 0) {
                    throw new IOException("didn't get ending pattern. current status : " + state);
                }
                return result;
            }
            int end = pending + len;

            int b;
            int i = pending;
            for (; i < end; i++) {
                b = temp[i];
                switch(state) {
                    // States -3 and -4 cover the first line, which has no CRLF before it. ".\r\n"
                    // at the very start is an empty body. Any other byte keeps the line but drops
                    // the dot, which sits at index 0, by setting nonPending to 1.
                    case -4:
                        if (b == '\n') {
                            state = 5;
                            return result;
                        }
                        if (b == '\r') {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        nonPending = 1;
                        break;
                    case -3:
                        if (b == '\r') {
                            state = -4;
                        } else {
                            state = 0;
                            nonPending = 1;
                        }
                        break;
                    case -1:
                        if (b == '.') {
                            state = -3;
                        } else if (b == '\r') {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        break;
                    case 0:
                        if (b == '\r') {
                            state = 1;
                        }
                        break;
                    case 1:
                        if (b == '\n') {
                            state = 2;
                        } else if (b != '\r') {
                            state = 0;
                        }
                        break;
                    case 2:
                        if (b == '.') {
                            state = 3;
                        } else if (b == '\r') {
                            state = 1;
                        } else {
                            state = 0;
                        }
                        break;
                    // A dot after CRLF that is not followed by CR is a stuffed dot: copy up to the
                    // CRLF and restart after the dot. For example, "a\r\n..b" copies "a\r\n" (i=4,
                    // 4-0-1=3) and resumes at the second dot, giving "a\r\n.b".
                    case 3:
                        if (b == '\r') {
                            state = 4;
                        } else {
                            int wLen = i - nonPending - 1;
                            if (wLen > 0) {
                                System.arraycopy(temp, nonPending, buffer, writePos, wLen);
                                writePos += wLen;
                            }
                            nonPending = i;
                            state = 0;
                        }
                        break;
                    case 4:
                        // CRLF.CRLF has been found: the body's last CRLF is kept and ".\r\n" is
                        // dropped. For example, "a\r\n.\r\n" gives i=5 and 5-0-2=3 bytes, "a\r\n".
                        if (b == '\n') {
                            int wLen = i - nonPending - 2;
                            if (wLen > 0) {
                                System.arraycopy(temp, nonPending, buffer, writePos, wLen);
                                writePos += wLen;
                            }
                            state = 5;
                            return writePos > 0 ? writePos : -1;
                        } else {
                            // A stuffed dot followed by CR: copy up to the CRLF, drop the dot, and
                            // keep the CR by restarting at i - 1.
                            int wLen = i - nonPending - 2;
                            if (wLen > 0) {
                                System.arraycopy(temp, nonPending, buffer, writePos, wLen);
                                writePos += wLen;
                            }
                            nonPending = i - 1;
                            if (b == '\r') {
                                state = 1;
                            } else {
                                state = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // In states 0 to 4, state equals the number of trailing pattern bytes held back; they
            // are left out here and replayed by writePending. For example, a chunk ending in
            // "x\r\n" in state 2 copies all but its last 2 bytes. Negative states copy nothing
            // here.
            if (state >= 0) {
                int wLen = end - nonPending - state;
                if (wLen > 0) {
                    System.arraycopy(temp, nonPending, buffer, writePos, wLen);
                    writePos += wLen;
                }
            }
            return writePos;
        } finally {
            SharedBufferPool.returnBuffer(temp);
        }
    }

    /**
     * Writes the held-back bytes for the current state at pos and returns their count, matching
     * the hold-back counts in fillBuffer. State 5 never reaches this method because fillBuffer
     * returns first.
     */
    private int writePending(byte[] target, int pos) {
        switch(state) {
            case 0:
                return 0;
            case 1:
                target[pos++] = '\r';
                return 1;
            case 2:
                target[pos++] = '\r';
                target[pos++] = '\n';
                return 2;
            case 3:
                target[pos++] = '\r';
                target[pos++] = '\n';
                target[pos++] = '.';
                return 3;
            case 4:
                target[pos++] = '\r';
                target[pos++] = '\n';
                target[pos++] = '.';
                target[pos++] = '\r';
                return 4;
            case -3:
                target[pos++] = '.';
                return 1;
            case -4:
                target[pos++] = '.';
                target[pos++] = '\r';
                return 2;
            case -1:
                return 0;
            default:
                throw new IllegalArgumentException("the status is invalid in PopRETRInputStream : " + state);
        }
    }

    /**
     * Unlike close, this leaves the source open, so the connection can carry the next command.
     */
    public void drain() throws IOException {
        if (closed) {
            return;
        }
        // discard whatever is left of the message, up to its terminator
        while(-1 != fillBuffer()) {
        }
        releaseBuffer();
    }
}
