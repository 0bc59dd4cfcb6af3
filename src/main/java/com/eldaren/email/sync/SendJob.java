/*
 * Sends one outbox message for an account and handles a user cancelling a send in progress.
 * isRunnable can hold the job back while mailboxes still need syncing and starts that sync on the
 * UI executor. doAccountWork calls the subclass's sendMessage and then spills the body to a file.
 * cancelPendingSend and onLastBytesSent share sendLock and sendActive, so a cancel is honored only
 * until the last bytes go out, and a cancel made this way moves the message in onFinished.
 */
package com.eldaren.email.sync;

import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.BodyEntity;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.eas.Cancellable;
import com.eldaren.email.send.SendIOException;
import com.eldaren.email.async.TaskExecutor;

import java.io.IOException;

public abstract class SendJob extends AccountJob2 implements Cancellable {
    protected final Object sendLock = new Object();
    /**
     * True until onLastBytesSent clears it; guarded by sendLock.
     */
    protected boolean sendActive = true;

    public SendJob(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean doAccountWork() throws BaseMailException, IOException {
        boolean executed = false;
        MailMessage message = getMessage();
        Mailbox mailbox = message.getMailbox();
        // A message with no mailbox, or one no longer in the outbox, is not sent; the job cancels
        // itself and returns false.
        if (mailbox == null || !mailbox.isOutbox()) {
            cancel();
            executed = false;
        } else {
            executed = sendMessage(message);
            if (executed) {
                // The body is spilled only after a successful send.
                BodyEntity bodyEntity = message.getBodyOrNull();
                if (bodyEntity != null) {
                    bodyEntity.spillToFile();
                }
            }
        }

        return executed;
    }

    @Override
    protected final boolean isRunnable() {
        // EAS accounts that need no sync make the job not runnable. If the mailboxes are not yet
        // syncable, a mailbox sync is queued at UI priority and false is returned, so the job
        // waits for a later check.
        if (getAccount().isEas()) {
            AccountStatusChecker checker = new AccountStatusChecker(getAccount());
            if (!checker.needsSync()) {
                return false;
            }
        }

        final AccountSyncManager syncManager = new AccountSyncManager(this.getMessage(), this);
        if (syncManager.isSyncable()) {
            return true;
        }

        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                syncManager.syncMailboxes();
            }
        }, TaskPriority.UI);

        return false;
    }

    @Override
    protected boolean isRunnableNow() {
        if (!super.isRunnableNow()) {
            return false;
        }

        if (getAccount().isEas()) {
            return new AccountStatusChecker(getAccount()).isNotLocalAccount();
        }

        return true;
    }

    @Override
    protected void onFinished(TaskResult result) {
        // Only a cancel that went through markDone, as cancelPendingSend does, passes isCancelled;
        // a plain cancel request leaves the message where it is.
        if (!result.isSuccess() && result.getType() == TaskResult.JobResultCode.CANCEL && isCancelled()) {
            // move the cancelled message back to the drafts mailbox
            Mailbox mailbox = getAccount().findMailboxByType(3);
            if (mailbox != null) {
                getMessage().setMailbox(mailbox);
                getMessage().save();
            } else {
                // Without that mailbox the message is soft-deleted instead.
                getMessage().deleteSoftly();
                Logger2.error("AbsSendJob", "Draft mailbox is not found");
            }
        }

        super.onFinished(result);
    }

    public void cancelPendingSend() {
        // sendActive is checked again under sendLock on the executor, because the last bytes may
        // have gone out in between. markDone runs before cancel so that onFinished sees
        // isCancelled.
        if (!isCancelled() && sendActive) {
            TaskExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    synchronized (sendLock) {
                        if (sendActive) {
                            markDone();
                            SendJob.super.cancel();
                        }
                    }
                }
            }, TaskPriority.UI);
        }
    }

    @Override
    public void checkCancelled() throws BaseMailException {
        if (isCancelRequested()) {
            getTransport().disconnect();
            throw new BaseMailException("canceled by user while create Rfc822");
        }
    }

    protected abstract boolean sendMessage(MailMessage message) throws BaseMailException, IOException;

    protected void onLastBytesSent() throws SendIOException {
        // Clearing sendActive under the lock stops any later cancelPendingSend; a cancel that was
        // already requested turns the end of the send into a SendIOException.
        synchronized (sendLock) {
            sendActive = false;
            if (isCancelRequested()) {
                Logger2.error("AbsSendJob", "socket should have  been closed while still onLastBytes");
                throw new SendIOException("canceled");
            }
        }
    }
}
