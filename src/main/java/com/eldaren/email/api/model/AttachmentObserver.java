package com.eldaren.email.api.model;

import com.eldaren.email.model.BaseObserver;

/**
 * Attachment observer whose hooks default to no-ops. Generic entity events are cast to IAttachment and
 * forwarded to onAttachmentChanged or onAttachmentRemoved.
 */
public abstract class AttachmentObserver extends BaseObserver<IAttachment> implements EntityObserver {
    public AttachmentObserver(IAttachment attachment) {
        super(attachment);
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        onAttachmentChanged((IAttachment) entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onAttachmentRemoved((IAttachment) entity);
    }

    public void onAttachmentChanged(IAttachment attachment) {

    }

    public void onAttachmentRemoved(IAttachment attachment) {

    }
}
