package com.eldaren.email.job;

import com.eldaren.email.api.exception.EmailException;
import com.eldaren.email.api.job.Job;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.SokcetNotClosedException;
import com.eldaren.email.utils.concurrent.JadeExecutor;

import java.io.IOException;

/**
 * Sends one message of the outbox. Until its last bytes have gone out, the send can still be
 * called off with scheduleSendIfActive.
 */
public abstract class AbsSendJob extends MessageJob {
    protected final Object sendLock = new Object();
    protected boolean sendActive = true;

    public AbsSendJob(Message message) {
        super(message);
    }

    /**
     * A message that is no longer in the outbox is not sent; the job cancels itself.
     */
    @Override
    protected boolean performMessageWork() throws EmailException, IOException {
        Mailbox mailbox = getMessage().getLocalMailbox();
        if (mailbox == null || !mailbox.isOutbox()) {
            cancel();
            return false;
        }
        return sendMessage(getMessage());
    }

    protected abstract boolean sendMessage(Message message) throws EmailException, IOException;

    /**
     * Calls the send off, on the serial executor, as long as its last bytes have not been sent.
     */
    public void scheduleSendIfActive() {
        if (!isCancelled() && sendActive) {
            JadeExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    synchronized (sendLock) {
                        if (sendActive) {
                            cancel();
                        }
                    }
                }
            }, Job.Priority.UI);
        }
    }

    public void checkCanceled() throws EmailException {
        if (isCancelled()) {
            throw new CancelException("canceled by user while create Rfc822");
        }
    }

    /**
     * From here on the send can no longer be called off; one already requested aborts it.
     */
    protected void onLastBytes() throws SokcetNotClosedException {
        synchronized (sendLock) {
            sendActive = false;
            if (isCancelled()) {
                throw new SokcetNotClosedException("canceled");
            }
        }
    }

    protected void reportProgress(long total, long current) {
        updateProgress(current, total);
    }
}
