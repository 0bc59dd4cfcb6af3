package com.eldaren.email.log;

/**
 * Build-wide logging settings. isRelease and DEBUG are two switches, as the callers test them
 * (ImapConnectionClient logs only when the build is not a release build and debug is on; the
 * cloud requests send IsRelease from the build and IsDebug 0): this build is the "-Alpha"
 * channel's (AppRuntime), not a release build, so the settings show their debug tools and About
 * its build info; debug logging stays off, so the loggers keep only warnings, errors and events
 * (see Logger2's level tables).
 */
public final class LogConfig {
    public static final boolean isRelease = false;
    public static final boolean DEBUG = false;
    /** How long OnlineLogger writes one file before it rotates and uploads it. */
    public static final long ONLINE_LOG_INTERVAL = ClientLogUtils.DAY_MILLIS;

    private LogConfig() {
    }
}
