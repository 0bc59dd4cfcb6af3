/*
 * Holds a current amount and a total for progress reports; both start at zero with the no-argument
 * constructor.
 */
package com.eldaren.email.model;

public class Progress {
    private long current;
    private long total;

    public Progress() {
    }

    public Progress(long current, long total) {
        this.current = current;
        this.total = total;
    }
}
