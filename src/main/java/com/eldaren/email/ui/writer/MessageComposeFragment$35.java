/*
 * Callback for a dialog shown before a file attachment is added. Positive runs
 * AttachmentUtilities.processAttachment on the attachment's location and adds a new attachment
 * built from the result; negative and cancel add the original attachment unchanged.
 */
package com.eldaren.email.ui.writer;

import android.net.Uri;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.dialog.DialogBase;
import com.eldaren.email.utils.email.AttachmentUtilities;

class MessageComposeFragment$35 extends DialogBase.DialogCallback {
    final IAttachment attachment;
    final MessageComposeFragment fragment;
    
    MessageComposeFragment$35(MessageComposeFragment fragment, IAttachment attachment) {
        this.fragment = fragment;
        this.attachment = attachment;
    }
    
    @Override
    public void onPositive() {
        Uri uri = Uri.parse(this.attachment.getLocation());
        Uri processedUri = AttachmentUtilities.processAttachment(this.fragment.activity, uri, this.attachment);
        // If processing returns null nothing is added, not even the original.
        if(processedUri != null) {
            // The new attachment is built with the application context, not the activity.
            IAttachment processed = AttachmentUtilities.createAttachment(this.fragment.getAppContext(), processedUri);
            MessageComposeFragment.addFileAttachment(this.fragment, processed);
        }
        
    }
    
    @Override
    public void onNegative() {
        MessageComposeFragment.addFileAttachment(this.fragment, this.attachment);
    }
    
    @Override
    public void onCancel() {
        this.onNegative();
    }
}
