package com.eldaren.email.widget.progress;

/**
 * The host of a DialogProgressFragment: the message the dialog shows, and cancelling the work it
 * waits for.
 */
public interface ProgressFragmentDelegate {
    String getProgressMessage();

    void cancelProgress();
}
