package com.eldaren.email.ui.list.adapter;

import com.eldaren.email.model.EntityBase;

/**
 * Runs on a background executor because awaitReady blocks. If interrupted, the handler is still
 * marked ready, so updates do not stay throttled.
 */
class EmailUpdateBuffer$UpdateHandler$1 implements Runnable {
    final EmailUpdateBuffer$UpdateHandler handler;

    EmailUpdateBuffer$UpdateHandler$1(EmailUpdateBuffer$UpdateHandler handler) {
        this.handler = handler;
    }

    // Waits until the entities are ready, then switches the handler to immediate updates.
    @Override
    public void run() {
        try {
            EntityBase.awaitReady();
        } catch (InterruptedException ignored) {
        }

        this.handler.ready = true;
        this.handler.requestUpdate();
    }
}
