package com.eldaren.email.log;

/**
 * rotate() reports whether the logger started a new output file.
 */
public interface ILogger {
    boolean rotate();

    void log(String tag, String msg, LogUtils.LogLevel level);
}
