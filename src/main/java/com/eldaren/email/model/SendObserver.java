/*
 * Receives status changes and Progress snapshots while a message is sent.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.HandlerStatus;

public interface SendObserver {
    void onStatusChanged(HandlerStatus status);

    void onProgress(Progress progress);
}
