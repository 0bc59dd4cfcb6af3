/*
 * Callback for a dialog shown before a converted attachment is added. Positive copies the file at
 * the attachment's location through copyAttachmentFile, passing its MIME type, and adds an
 * attachment built from the copy; negative and cancel add the original unchanged.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.utils.email.AttachmentUtilities;

class MessageComposeFragment$36 extends DialogBase.DialogCallback {
    final IAttachment attachment;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$36(MessageComposeFragment fragment, IAttachment attachment) {
        this.fragment = fragment;
        this.attachment = attachment;
    }
    
    @Override
    public void onPositive() {
        Uri uri = Uri.parse(this.attachment.getLocation());
        Uri copiedUri = MessageComposeFragment.copyAttachmentFile(this.fragment, this.fragment.activity, uri, this.attachment
                .getMimeType());
        // A null copy Uri means nothing is added, not even the original.
        if(copiedUri != null) {
            IAttachment copied = AttachmentUtilities.createAttachment(this.fragment.activity, copiedUri);
            MessageComposeFragment.addConvertedAttachment(this.fragment, copied);
        }
        
    }
    
    @Override
    public void onNegative() {
        MessageComposeFragment.addConvertedAttachment(this.fragment, this.attachment);
    }
    
    @Override
    public void onCancel() {
        this.onNegative();
    }
}
