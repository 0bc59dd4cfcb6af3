/*
 * Callback receiving a running progress count against a known total.
 */
package com.eldaren.email.utils.email;

public interface ProgressCallback {
    void onProgress(long total, long progress);
}
