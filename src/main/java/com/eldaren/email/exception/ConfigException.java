/*
 * Configuration error carrying a message and, optionally, its cause.
 */
package com.eldaren.email.exception;

public class ConfigException extends BaseMailException {
    public ConfigException(String msg) {
        super(msg);
    }

    public ConfigException(String msg, Throwable e) {
        super(msg, e);
    }
}
