/*
 * Counts server failures until reset, and reports whether each change flipped the server's
 * availability.
 */
package com.eldaren.email.model;

public class ServerStatus {
    private int failureCount = 0;

    public boolean recordFailure(){
        boolean statusChanged = isAvailable();
        failureCount++;
        return statusChanged != isAvailable();
    }

    public boolean reset(){
        boolean statusChanged = isAvailable();
        failureCount = 0;
        return statusChanged != isAvailable();
    }

    public boolean isAvailable(){
        // Five failures still count as available, so only the sixth recordFailure returns true.
        return failureCount <= 5;
    }
}
