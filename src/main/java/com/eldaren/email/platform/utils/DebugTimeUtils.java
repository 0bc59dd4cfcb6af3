/*
 * Static front for an injected ISystemClock. setClock must run before either getter, because with
 * no clock set they throw NullPointerException.
 */
package com.eldaren.email.platform.utils;

public class DebugTimeUtils {
    private static ISystemClock clock;

    public synchronized static void setClock(ISystemClock clock) {
        DebugTimeUtils.clock = clock;
    }

    public static long getThreadCpuTime(){
        return clock.getThreadCpuTime();
    }

    public static long getUptimeMillis(){
        return clock.getUptimeMillis();
    }
}
