package com.eldaren.email.ui.cache;

/**
 * Clears the worker's memory cache when run; worker must be set first.
 */
class ImageWorker$1 implements Runnable {
    ImageWorker worker;

    @Override
    public void run() {
        worker.clearCache();
    }
}
