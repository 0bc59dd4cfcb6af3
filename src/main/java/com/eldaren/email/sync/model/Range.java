/*
 * Holds a back and a forward count; the no-argument form leaves both at 0.
 */
package com.eldaren.email.sync.model;

public class Range {
    private long back;
    private long forward;

    public Range(){}

    public Range(long back, long forward){
        this.back = back;
        this.forward = forward;
    }
}
