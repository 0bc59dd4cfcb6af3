/*
 * Outcome of an operation, fixed at construction: a SUCCESS, FAIL or CANCEL status, a data payload
 * of type T, and an optional message. The message stays null when the two-argument constructor is
 * used.
 */
package com.eldaren.email.sync.model;

public class Result<T> {
    public enum Status {
        SUCCESS,
        FAIL,
        CANCEL
    }

    private String message = null;
    private final Status status;
    private final T data;

    public Result(Status status, T data) {
        this.status = status;
        this.data = data;
    }

    public Result(Status status, T data, String message) {
        this(status, data);
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
