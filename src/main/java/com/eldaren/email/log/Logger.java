/*
 * Common contract of each log sink: write one line at a level, or start a new output file.
 */
package com.eldaren.email.log;

public interface Logger {
    void log(String tag, String msg, Logger2.LogCallback level);
    boolean rotate();
}
