/*
 * Attachment view callback: when the user asks to remove a view, the attachment it holds is passed
 * to the fragment's static removeAttachment helper.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.widget.attachment.AttachmentComposeView;
import com.eldaren.email.widget.attachment.AttachmentView;

class MessageComposeFragment$2 implements AttachmentComposeView.AttachmentComposeCallback {
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$2(MessageComposeFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onRemoveRequested(AttachmentView view) {
        MessageComposeFragment.removeAttachment(this.fragment, view.getAttachment());
    }
}
