/*
 * Sends a queued message over SMTP and, after success, moves it from the drafts mailbox to the
 * sent mailbox. For IMAP accounts, it first asks the server for the next UID of the sent mailbox.
 * That value is kept in uidNext and passed to the upload of the delivered copy in onFinished. A
 * cancel request seen after the SMTP connection opens ends the send without transmitting.
 */
package com.eldaren.email.sendtask;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.task.Task;
import com.eldaren.email.imap.ImapFolder;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendIOException;
import com.eldaren.email.encoding.MimeTask;
import com.eldaren.email.smtp.SmtpSender;
import com.eldaren.email.sync.SendJob;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class SendMessageTask extends SendJob {
    /**
     * Next UID of the sent mailbox, read before sending; it stays 0 when the account is not IMAP
     * or the lookup fails.
     */
    private int uidNext;

    public SendMessageTask(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean sendMessage(MailMessage message) throws BaseMailException, IOException {
        SmtpSender sender = (SmtpSender) getTransport();
        // The body loads with a callback that runs checkCancelled, so a cancel can cut loading
        // short.
        final MessageBody body = MessageBody.loadWithLock(message.createSendRequest(false), new MimeTask() {
            @Override
            public void run() throws BaseMailException {
                checkCancelled();
            }
        });

        // A failed UID lookup is only logged, so it never stops the send.
        if (getAccount().isImap()) {
            try{
                // 5: sent mailbox
                Mailbox mailbox = getAccount().findMailboxByType(5);
                if(mailbox != null && !TextUtils2.isEmpty(mailbox.getSubject())) {
                    ImapMailStore store = new ImapFolder(getAccount().getProtocolCommand(),
                            getAccount().getHostAuth().buildAuthInfo(true));
                    store.open();
                    try {
                        uidNext = store.getNextUid(mailbox.getSubject());
                    } finally {
                        store.close();
                    }
                }
            } catch (Exception e) {
                Logger2.log(Logger2.LogCategory.IMAP, "Get the uid next of sent mailbox fail" + e.getMessage());
            }
        }

        boolean sent = false;
        sender.open();
        // Checked after the connection opens, so a cancel that arrives during the UID lookup or
        // the connect still stops the send.
        if (isCancelRequested()) {
            sender.close();
            sent = false;
        } else {
            // The server's maximum message size is stored on the account before sending.
            getAccount().setMaxSendSize(sender.getMaxSize());
            try {
            // Recipient results are ignored; step progress feeds updateProgress, and
            // onLastBytesSent runs when the last bytes go out.
            sender.send(body, new SmtpSender.RcptCallback() {
                @Override
                public void onRecipient(SmtpSender.RcptResult rcptResult, String addr) {

                }

                @Override
                public void onStepProgress(long total, long current) {
                    updateProgress(current, total);
                }

                @Override
                public void execute() throws SendIOException {
                    onLastBytesSent();
                }
            });
            } finally {
                // Closing in finally releases the connection even when send throws; that exception
                // then leaves the method before sent is set.
                sender.close();
            }
            sent = true;
        }
        return sent;
    }

    @Override
    protected void onFinished(Task.TaskResult result) {
        // The draft is placed in the drafts mailbox and copied before deletion, so the copy
        // survives the removal; a failed delete is only logged. The copy joins the sent mailbox
        // and is uploaded with 10,000 ms and uidNext.
        if (result.isSuccess()) {
            // 5: sent mailbox, 3: drafts mailbox
            Mailbox sent = getAccount().findMailboxByType(5);
            MailMessage draftMsg = getMessage();
            draftMsg.setMailbox(getAccount().findMailboxByType(3));
            MailMessage deliveredMsg = (MailMessage) draftMsg.copy();
            try {
                draftMsg.delete();
            } catch (SimpleException cause) {
                Logger2.log(Logger2.LogCategory.LOG,
                        "delete draft message fail when success send message." + cause.toString());
            }
            if (sent != null) {
                sent.addMessage(deliveredMsg);
                deliveredMsg.upload(TimeUnit.SECONDS.toMillis(10), uidNext);
            }
        }
        // The base handler runs for every result, after the mailbox moves.
        super.onFinished(result);
    }
}
