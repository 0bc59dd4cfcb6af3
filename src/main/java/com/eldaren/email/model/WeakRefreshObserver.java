/*
 * Refresh observer that passes connection, start, progress and finish events to a weakly held
 * observer for the same mailbox and owner. Once that observer has been collected, any event
 * removes this wrapper from the mailbox's refresh and load-more observer lists instead of
 * forwarding. Registering the wrapper therefore does not keep the real observer alive.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IMailbox;
import com.eldaren.email.api.job.Job;

import java.lang.ref.WeakReference;

public class WeakRefreshObserver extends IMailbox.RefreshObserver {
    private final IMailbox mailbox;
    private final WeakReference<IMailbox.RefreshObserver> observerRef;

    public WeakRefreshObserver(IMailbox.RefreshObserver observer) {
        // The wrapped observer must not be null; its mailbox and owner are passed to the
        // superclass.
        super(observer.getMailbox(), observer.getOwner());

        this.observerRef = new WeakReference<>(observer);
        // The mailbox is held strongly so unregistering still works after the referent is gone.
        mailbox = observer.getMailbox();
    }

    @Override
    public void onConnecting(boolean connecting) {
        IMailbox.RefreshObserver observer = observerRef.get();
        if(observer != null) {
            observer.onConnecting(connecting);
        } else {
            unregisterFromMailbox();
        }

    }

    @Override
    public void onStarted() {
        IMailbox.RefreshObserver observer = observerRef.get();
        if(observer != null) {
            observer.onStarted();
        } else {
            unregisterFromMailbox();
        }
    }

    @Override
    public void onProgress(long total, long progress) {
        IMailbox.RefreshObserver observer = observerRef.get();
        if(observer != null) {
            observer.onProgress(total, progress);
        } else {
            unregisterFromMailbox();
        }
    }

    @Override
    public void onFinished(Job.FinishResult result) {
        IMailbox.RefreshObserver observer = observerRef.get();
        if(observer != null) {
            observer.onFinished(result);
        } else {
            unregisterFromMailbox();
        }
    }

    private void unregisterFromMailbox() {
        // With no mailbox there is nothing to unregister from, and events keep being dropped.
        if(mailbox != null) {
            mailbox.removeRefreshObserver(this);
            // The wrapper is removed from both lists, whichever one it was added to.
            mailbox.removeLoadMoreObserver(this);
        }

    }

    /**
     * Package-private; returns null after the observer is collected.
     */
    IMailbox.RefreshObserver getObserver() {
        return observerRef.get();
    }
}
