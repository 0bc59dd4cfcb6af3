/*
 * Builds text lines from network traffic fed one byte at a time, or takes whole lines through
 * add(), and keeps only the newest lines up to the capacity. dump() writes them, oldest first, to
 * the debug log and then empties the buffer.
 */
package com.eldaren.email.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last lines of network traffic in a ring buffer. Printable
 * characters are kept as they are, other bytes are written as hex escapes.
 */
public class DiscourseLogger {

    private final int capacity;
    private final StringBuilder currentLine = new StringBuilder(100);
    private String[] buffer;
    private int writeIndex;

    public DiscourseLogger(int capacity) {
        this.capacity = capacity;
        reset();
    }

    private void reset() {
        this.buffer = new String[this.capacity];
    }

    private void push(String newLine) {
        // Wraps to slot 0 and overwrites the oldest line: with capacity 3, the fourth line
        // replaces the first.
        buffer[writeIndex++] = newLine;
        if (writeIndex >= capacity)
            writeIndex = 0;
    }

    private void flushLine() {
        if (currentLine.length() > 0) {
            push(currentLine.toString());
            currentLine.delete(0, Integer.MAX_VALUE);
        }
    }

    public void appendByte(final int b) {
        if (32 <= b && b <= 126) {
            currentLine.append((char) b);
        } else if (b == 0x0a) {
            flushLine();
        } else if (b != 0x0d) {
            // The padding keeps two digits: byte 9 gives "009", which is cut to "09" and written
            // as \x09.
            String hexCode = "00" + Integer.toHexString(b);
            currentLine.append("\\x").append(
                    hexCode.substring(hexCode.length() - 2, hexCode.length()));
        }
    }

    public void add(String line) {
        push(line);
    }

    String[] snapshot() {
        flushLine();
        List<String> lastLines = new ArrayList<>();
        // writeIndex is the next slot to overwrite, which is the oldest line once the buffer has
        // wrapped; empty slots are skipped until then.
        int idx = writeIndex;
        do {
            String line = buffer[idx++];
            if (null != line) {
                lastLines.add(line);
            }

            if (idx >= capacity)
                idx = 0;
        } while (idx != writeIndex);

        String[] ret;
        lastLines.toArray(ret = new String[lastLines.size()]);
        return ret;
    }

    public void dump() {
        String[] lastLines = snapshot();

        if (lastLines.length == 0)
            return;

        LogUtils.d("JadeMail", "Last network activities:");
        for (String line : lastLines) {
            LogUtils.d("JadeMail", line);
        }
        // Empties the slots so the same lines are not dumped twice.
        reset();
    }
}
