package com.eldaren.email.log;

/**
 * Logger under the name the older file loggers implement. rotate() reports whether the logger
 * started a new output file.
 */
public interface ILogger extends Logger {
    boolean rotate();

    void log(String tag, String msg, Logger2.LogCallback level);
}
