package com.eldaren.email.ui.cache;

/**
 * Told whether an image ended up set on the view.
 */
public interface ImageWorker$ILoadCallback {
    void onLoadComplete(boolean success);
}
