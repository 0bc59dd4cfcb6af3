/*
 * Holds per-label lists of timing points, per-label counts and a static global point map, with an
 * enabled flag fixed at construction.
 */
package com.eldaren.email.utils.common;

import com.google.common.collect.Maps;
import com.eldaren.email.platform.utils.DebugTimeUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PerformanceTimer {

    private final Map<String, ArrayList<PerformancePoint>> pointsByLabel = Maps.newHashMap();
    private final Map<String, Integer> counts = Maps.newHashMap();
    private final boolean enabled;
    /**
     * Static, so every timer shares it; a ConcurrentHashMap lets threads use it without outside
     * locking.
     */
    private static Map<String, PerformancePoint> globalPoints = new ConcurrentHashMap<String, PerformancePoint>();

    static class PerformancePoint {
        /**
         * Each point reads both clocks at the moment it is created.
         */
        public final long startTime = DebugTimeUtils.getThreadCpuTime();
        public final long startCpuTime = DebugTimeUtils.getUptimeMillis();

        public PerformancePoint() {
        }
    }

    /**
     * The no-argument form turns timing on.
     */
    public PerformanceTimer() {
        this(true);
    }
    public PerformanceTimer(boolean enabled) {
        this.enabled = enabled;
    }
}
