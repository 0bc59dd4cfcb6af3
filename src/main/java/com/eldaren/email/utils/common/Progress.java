/*
 * Holds a current/total pair and derives a clamped percentage from it.
 */
package com.eldaren.email.utils.common;

import com.eldaren.email.log.LogUtils;

public class Progress {
    private long current;
    private long total;
    
    public Progress(long current, long total) {
        setProgress(current, total);
    }
    
    public long getCurrent() {
        return current;
    }
    
    public long getTotal() {
        return total;
    }
    
    public int getPercent() {
        // A zero or negative total divides by 1 instead; for example, 3 of 4 gives 75, and 5 of 4
        // gives 125, which is capped at 100.
        long d = total > 0 ? total : 1;
        return Math.max(0, Math.min(100, (int)((float)current / d * 100)));
    }
    
    public void setProgress(long c, long t) {
        // A pair where current exceeds total is logged but still stored.
        if (c > t) {
            LogUtils.warn("JadeMail", "Invalid progress %d/%d", c, t);
        }
        current = c;
        total = t;
    }
    
    public String formatRatio() {
        return current + "/" + total;
    }
    
    @Override
    public String toString() {
        return super.toString() + formatRatio();
    }
}
