/*
 * Keeps the most recent lines in a fixed-size array, overwriting the oldest once all slots are
 * filled.
 */
package com.eldaren.email.log;

public class LogRingBuffer {
    private final int capacity;
    private String[] buffer;
    private int cursor;
    private final StringBuilder scratch = new StringBuilder(100);

    public LogRingBuffer(int capacity) {
        this.capacity = capacity;
        allocate();
    }

    private void allocate(){
        buffer = new String[capacity];
    }

    /**
     * The cursor wraps to 0 after the last slot; with a capacity of 3, the fourth line replaces
     * the first.
     */
    private void push(String line) {
        buffer[cursor] = line;
        if (++cursor >= capacity) cursor = 0;
    }

    public void add(String event) {
        push(event);
    }
}
