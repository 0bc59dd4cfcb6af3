/*
 * Base checked exception for the mail code; besides the usual message and cause forms, one
 * constructor attaches a string tag, which stays null for every other constructor.
 */
package com.eldaren.email.exception;

public class BaseMailException extends Exception {
    private String tag;

    public BaseMailException(String msg, Throwable e) {
        super(msg, e);
    }

    public BaseMailException(String msg, String tag) {
        super(msg);
        this.tag = tag;
    }

    public BaseMailException(String msg) {
        super(msg);
    }

    public BaseMailException(Throwable e) {
        super(e);
    }

    public BaseMailException() {
        super();
    }

    public String getTag() {
        return tag;
    }
}
