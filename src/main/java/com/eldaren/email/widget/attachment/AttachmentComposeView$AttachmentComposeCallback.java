package com.eldaren.email.widget.attachment;

public interface AttachmentComposeView$AttachmentComposeCallback{
    /**
     * Receives the view whose user picked remove in its long-press dialog.
     */
    void onRemoveRequested(AttachmentView view);
}
