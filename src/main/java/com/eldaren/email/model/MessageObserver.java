/*
 * Base message observer with empty default hooks. It routes EntityObserver change and removal
 * callbacks to onMessageUpdated and onMessageRemoved after casting the entity to IMessage.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.EntityObserver;
import com.eldaren.email.api.model.IEntityBase;
import com.eldaren.email.api.model.IMessage;

public abstract class MessageObserver extends BaseObserver<IMessage> implements EntityObserver {
    /**
     * An entity that is not an IMessage throws ClassCastException from this cast, and the same
     * holds in onEntityRemoved.
     */
    @Override
    public void onEntityChanged(IEntityBase entity) {
        onMessageUpdated((IMessage) entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onMessageRemoved((IMessage) entity);
    }

    public MessageObserver(IMessage entity) {
        super(entity);
    }

    public void onAttachmentRemoved(IAttachment attachment) {

    }

    public void onAttachmentAdded(IAttachment attachment) {

    }

    public void onMessageRemoved(IMessage message) {

    }

    public void onMessageUpdated(IMessage message) {

    }
}
