/*
 * Binds a job to one mail message on top of MailboxJob2. The message's mailbox is passed up to
 * MailboxJob2, and getMailbox reads it back through the message on each call. doMailboxWork hands
 * off to the subclass's doAccountWork, and the job name gains the message server id.
 */
package com.eldaren.email.sync;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.mailutil.AttachmentFiles;

import java.io.File;
import java.io.IOException;

public abstract class AccountJob2 extends MailboxJob2 {
    private final MailMessage message;
    
    public AccountJob2(MailMessage message) {
        super(message.getMailbox());
        this.message = message;
    }
    
    @Override
    public Mailbox getMailbox() {
        return message.getMailbox();
    }
    
    public MailMessage getMessage() {
        return message;
    }

    @Override
    protected String getJobName() {
        return super.getJobName() + " : " + message.getServerId();
    }
    
    @Override
    protected boolean doMailboxWork() throws BaseMailException, IOException {
        return doAccountWork();
    }
    
    /**
     * True when the attachment directory does not exist yet. Otherwise it is true only when the
     * directory's usable bytes reach PlatformServices' minimum free space.
     */
    protected boolean hasEnoughSpace() {
        File baseDir = AttachmentFiles.getAttachmentDir(getAccount().getId2());
        return !baseDir.exists() || (baseDir.getUsableSpace() >= PlatformServices.getInstance().getMinFreeSpace());
    }

    protected abstract boolean doAccountWork() throws BaseMailException, IOException;
}
