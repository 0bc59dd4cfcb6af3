/*
 * Callback contract that reports progress as a finished count out of a total.
 */
package com.eldaren.email.contact;

public interface ProgressListener {
    void onProgress(long total, long finished);
}
