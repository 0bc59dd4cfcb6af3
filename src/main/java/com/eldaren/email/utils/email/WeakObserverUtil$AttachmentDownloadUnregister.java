/*
 * Binds an unregister action to one Attachment: unregister removes the passed request observer
 * from that attachment's download observers. WeakObserverUtil.addDownloadObserver pairs one of
 * these with each wrapper it registers.
 */
package com.eldaren.email.utils.email;

import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.WeakRequestObserver;
import com.eldaren.email.model.WeakRequestObserver$Unregister;

class WeakObserverUtil$AttachmentDownloadUnregister implements WeakRequestObserver$Unregister {

    private final Attachment attachment;

    WeakObserverUtil$AttachmentDownloadUnregister(Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public void unregister(WeakRequestObserver observer) {
        attachment.removeDownloadObserver(observer);
    }

}
