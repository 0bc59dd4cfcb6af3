/*
 * Clears flags that SendPrecondition.prepareAttachmentsAndBody sets on a message: the sent flag,
 * and the hidden flag of attachments that are not read-only. Its run check is looser than
 * MessageJob's.
 */
package com.eldaren.email.job;

import android.text.TextUtils;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.utils.model.AccountUtil;

import java.util.Iterator;
import java.util.List;

public class NonEasFetchMessageJob extends MessageJob {

    public NonEasFetchMessageJob(Message message) {
        super(message);
    }

    @Override
    protected boolean performMessageWork() {
        Message message = getMessage();
        // Only a message that is not deleted and has a subject has its sent flag cleared.
        if ((!message.isDeleted2()) && (!TextUtils.isEmpty(message.getSubject2()))) {
            message.setSent(false);
        }
        // Attachments stay hidden when the mailbox type is 8; a null mailbox is treated like any
        // other type.
        if ((getMailbox() == null) || (8 != getMailbox().getType())) {
            List<Attachment> attachments = message.getAttachments();
            Iterator<Attachment> i = attachments.iterator();
            while (true) {
                if (!i.hasNext()) {
                    break;
                }
                Attachment attachment = i.next();
                if (!attachment.isReadOnly()) {
                    attachment.setHidden(false);
                }
            }
        }
        return true;
    }

    @Override
    public boolean shouldExecute() {
        // Unlike MessageJob, no enforcing, provision or priority check applies, and throttling
        // blocks the job even when sync is disabled.
        return (!AccountUtil.isThrottled(getAccount())) && Configurations.getInstance().isNetworkAvailable() && getAccount().getHostAuthInfo().getSyncSettings().isAllowed();
    }
}
