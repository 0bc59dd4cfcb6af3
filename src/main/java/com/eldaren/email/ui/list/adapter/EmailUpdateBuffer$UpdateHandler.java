/*
 * Folds redraw requests for an EmailUpdateBuffer into message 1. Handling that message passes the
 * buffer's items through prepareItems and then displayItems. The pending flag allows at most one
 * message queued by scheduleDelayed. Until a background job sets ready after EntityBase.awaitReady
 * returns, requestUpdate waits 500 ms instead of posting at once.
 */
package com.eldaren.email.ui.list.adapter;

import android.os.Handler;
import android.os.Message;

import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.utils.concurrent.JadeExecutor;

class EmailUpdateBuffer$UpdateHandler extends Handler {
    private volatile boolean pending;
    volatile boolean ready;
    private final EmailUpdateBuffer owner;

    public EmailUpdateBuffer$UpdateHandler(EmailUpdateBuffer owner) {
        super();

        this.pending = false;
        this.ready = false;
        this.owner = owner;
        JadeExecutor.execute(new EmailUpdateBuffer$UpdateHandler$1(this), Priority.BACKGROUND);
    }

    final void cancelPending() {
        this.removeMessages(1);
        this.pending = false;
    }

    // Until ready, updates are throttled.
    final void requestUpdate() {
        if(this.ready) {
            // This path ignores the pending flag, so it can post a message next to one that
            // scheduleDelayed has already queued.
            this.sendEmptyMessage(1);
        } else {
            this.scheduleDelayed(500L);
        }

    }

    final void scheduleDelayed(long delay) {
        if(!this.pending) {
            this.pending = true;
            this.sendEmptyMessageDelayed(1, delay);
        }

    }

    @Override
    public void handleMessage(Message message) {
        super.handleMessage(message);
        switch(message.what) {
        case 1:
            this.owner.delegate.displayItems(this.owner.delegate.prepareItems(this.owner.entities.getItems()));
            this.pending = false;
        default:
        }
    }
}
