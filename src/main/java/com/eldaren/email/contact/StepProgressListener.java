package com.eldaren.email.contact;

import com.eldaren.email.send.SendIOException;

/**
 * Coarsens progress into 20 steps and reports only when the step rises. One instance per
 * operation, since lastPercent is never reset.
 */
public abstract class StepProgressListener implements ProgressListener {

    private long lastPercent = 0;

    @Override
    public void onProgress(long total, long finished) {
        // total must be non-zero. For example, finished 130 of 1000 gives 130*20/1000 = 2.
        long percent = finished * 20 / total;
        if(percent > lastPercent) {
            lastPercent = percent;
            onStepProgress(20, percent);
        }
    }

    /**
     * Execute when progress percent change
     * @param total total percent count
     * @param percent current percent
     */
    public abstract void onStepProgress(long total, long percent);

    public abstract void execute() throws SendIOException;
}
