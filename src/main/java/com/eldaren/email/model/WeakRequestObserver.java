/*
 * Wraps a RequestObserver in a weak reference, so holding this wrapper does not keep the real
 * observer from being garbage collected. Each callback is forwarded while the observer is still
 * reachable. Once it has been collected, the callback is dropped and the Unregister given at
 * construction is asked to remove this wrapper.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.api.job.JobObserver;
import com.eldaren.email.api.job.RequestObserver;

import java.lang.ref.WeakReference;

public class WeakRequestObserver extends RequestObserver {
    /**
     * Both fields are set by the constructor, which holds the observer only weakly.
     */
    private WeakReference<RequestObserver> observerRef;
    private Unregister unregister;

    public WeakRequestObserver(RequestObserver observer, Unregister unregister) {
        this.observerRef = new WeakReference<>(observer);
        this.unregister = unregister;
    }

    @Override
    public void onComplete(boolean success) {
        // Reading the reference once into a local keeps the observer reachable for the whole call;
        // every other callback follows the same pattern.
        RequestObserver observer = observerRef.get();
        if (observer != null) {
            observer.onComplete(success);
        } else {
            // Each callback arriving after collection calls remove again, so Unregister.remove may
            // run more than once for the same wrapper.
            notifyUnregister();
        }
    }

    @Override
    public void onStart() {
        RequestObserver observer = observerRef.get();
        if (observer != null) {
            observer.onStart();
        } else {
            notifyUnregister();
        }
    }

    @Override
    public void onProgress(long progress, long total) {
        RequestObserver observer = observerRef.get();
        if (observer != null) {
            observer.onProgress(progress, total);
        } else {
            notifyUnregister();
        }
    }

    @Override
    public void onCancel() {
        RequestObserver observer = observerRef.get();
        if (observer != null) {
            observer.onCancel();
        } else {
            notifyUnregister();
        }
    }

    @Override
    public void onFinish(Job.FinishResult result) {
        RequestObserver observer = observerRef.get();
        if (observer != null) {
            observer.onFinish(result);
        } else {
            notifyUnregister();
        }
    }

    private void notifyUnregister() {
        unregister.remove(this);
    }

    /**
     * Returns null once the wrapped observer has been collected.
     */
    public JobObserver getObserver() {
        return observerRef.get();
    }

    /**
     * Supplied by the owner to drop a wrapper whose observer is gone.
     */
    public interface Unregister {
        void remove(WeakRequestObserver observer);
    }
}
