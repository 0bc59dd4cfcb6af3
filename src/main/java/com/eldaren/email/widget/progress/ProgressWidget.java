package com.eldaren.email.widget.progress;

/**
 * The progress fragments (AbstractProgressFragment and its kinds) and what their host provides.
 */
public interface ProgressWidget {
    /**
     * The host of a progress fragment: the progress it has reached, on a 0 to 100 scale.
     */
    interface ProgressListener {
        int getProgress();

        /**
         * The fragment gave up on the current run (cancelled), so the next run starts from 0.
         */
        void resetProgress();

        /**
         * The bar reached 100 after complete().
         */
        void onRequestFinished();
    }
}
