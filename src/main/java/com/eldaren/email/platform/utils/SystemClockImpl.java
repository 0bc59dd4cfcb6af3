/*
 * Android ISystemClock: thread CPU time comes from Debug.threadCpuTimeNanos in nanoseconds, and
 * uptime comes from SystemClock.uptimeMillis.
 */
package com.eldaren.email.platform.utils;

import android.os.Debug;
import android.os.SystemClock;

public class SystemClockImpl implements ISystemClock {
    @Override
    public long getThreadCpuTime() {
        return Debug.threadCpuTimeNanos();
    }

    @Override
    public long getUptimeMillis() {
        return SystemClock.uptimeMillis();
    }
}
