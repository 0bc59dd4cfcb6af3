package com.eldaren.email.log;

/**
 * Build-wide logging settings. Logger2's flags follow isRelease: a release build keeps only
 * warnings, errors and events (see Logger2's level tables) and hides the debug settings.
 */
public final class LogConfig {
    public static final boolean isRelease = true;
    public static final boolean DEBUG = !isRelease;
    /** How long OnlineLogger writes one file before it rotates and uploads it. */
    public static final long ONLINE_LOG_INTERVAL = ClientLogUtils.DAY_MILLIS;

    private LogConfig() {
    }
}
