package com.eldaren.email.api.event;

import com.eldaren.email.api.job.JobObserver;

/**
 * Listener of an entity's changes. The entity's ObserverSet hands it the events of the jobs that
 * work on the entity.
 */
public interface IChangeListener extends JobObserver {
}
