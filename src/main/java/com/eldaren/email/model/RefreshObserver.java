/*
 * Receives status changes and Progress snapshots while a refresh runs.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.HandlerStatus;

public interface RefreshObserver {
    void onStatusChanged(HandlerStatus status);

    void onProgress(Progress progress);
}
