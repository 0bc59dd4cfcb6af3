/*
 * Binds an unregister action to one Message: unregister removes the passed observer from that
 * message's attachment-add observers.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.model.Message;
import com.eldaren.email.model.WeakEntityAddObserver;
import com.eldaren.email.model.WeakEntityAddObserver$Unregister;

class WeakObserverUtil$AttachmentAddUnregister implements WeakEntityAddObserver$Unregister {

    /**
     * Fixed at construction, so an instance only ever removes observers from this one message.
     */
    private final Message message;

    WeakObserverUtil$AttachmentAddUnregister(Message message) {
        this.message = message;
    }

    @Override
    public void unregister(WeakEntityAddObserver observer) {
        message.removeAttachmentAddObserver(observer);
    }

}
