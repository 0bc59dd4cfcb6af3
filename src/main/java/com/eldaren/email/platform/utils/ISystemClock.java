/*
 * Source of thread CPU time and uptime in milliseconds, injected into DebugTimeUtils.
 */
package com.eldaren.email.platform.utils;

public interface ISystemClock {
    long getThreadCpuTime();
    long getUptimeMillis();
}
