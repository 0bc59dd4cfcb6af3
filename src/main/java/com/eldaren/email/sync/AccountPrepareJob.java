/*
 * Prepares one message: when there is no mailbox or it is not a search mailbox, an unsynced
 * message has the pending flag cleared on each attachment not yet downloaded, and the job always
 * returns true.
 */
package com.eldaren.email.sync;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;

public class AccountPrepareJob extends AccountJob2 {
    public AccountPrepareJob(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean doAccountWork() {
        MailMessage message = getMessage();
        if (!message.isLoaded() && !TextUtils2.isEmpty(message.getServerId())) {
            message.setLoaded(false);
        }

        // getMailbox reads through the message and may be null; null counts as a non-search
        // mailbox.
        if (getMailbox() == null || !getMailbox().isSearchMailbox()) {
            if (!message.isSynced()) {
                for (Attachment attachment : message.getAttachmentList()) {
                    if (!attachment.isDownloaded()) {
                        attachment.setPending(false);
                    }
                }
            }
        }
        return true;
    }

}
