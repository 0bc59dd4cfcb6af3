/*
 * Counts failures and reports whether recordFailure or reset crossed the limit: the sixth failure
 * returns true, as does the next reset.
 */
package com.eldaren.email.model;

public class BackoffCounter {
    private int failureCount = 0;

    public boolean recordFailure() {
        boolean before = isBelowLimit();
        failureCount++;
        return before != isBelowLimit();
    }

    public boolean reset() {
        boolean before = isBelowLimit();
        failureCount = 0;
        return before != isBelowLimit();
    }

    public boolean isBelowLimit() {
        return failureCount <= 5;
    }
}
