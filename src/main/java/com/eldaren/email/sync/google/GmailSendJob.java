/*
 * Sends a draft through an Authenticator that is built once per job from the account's host auth.
 * On success it moves the message into the found mailboxes and, for Gmail accounts, looks up the
 * sent copy on the IMAP server. sendMessage builds the body under a lock whose MIME task polls
 * checkCancelled, streams the body with progress callbacks, and stores the returned Credentials in
 * sendResult. onFinished later reads that field for the ids it copies, so it depends on a send
 * that returned true. cancel, cancelPendingSend and checkCancelled share the gmailClient field and
 * clear it when a cancel is seen.
 */
package com.eldaren.email.sync.google;

import com.google.common.collect.Lists;
import com.eldaren.email.auth.AuthResponse;
import com.eldaren.email.auth.Authenticator;
import com.eldaren.email.auth.AuthenticatorFactory;
import com.eldaren.email.auth.AuthenticatorRegistry;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.contact.StepProgressListener;
import com.eldaren.email.encoding.MimeTask;
import com.eldaren.email.exception.BaseMailException;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.imap.FetchAttribute;
import com.eldaren.email.imap.ImapMailStore;
import com.eldaren.email.imap.ResultCallback;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.send.AccountConfig;
import com.eldaren.email.send.MessageBody;
import com.eldaren.email.send.SendIOException;
import com.eldaren.email.sync.SendJob;
import com.eldaren.email.sync.SyncJobFactory;
import com.eldaren.email.task.Task;

import java.io.IOException;

public class GmailSendJob extends SendJob {
    /**
     * Null until getGmailClient first runs; while it is null, cancel and checkCancelled skip the
     * clear.
     */
    private Authenticator gmailClient;
    /**
     * Set only when authenticate returns normally; its username and password are copied onto the
     * sent copy as the Gmail message id and the conversation id.
     */
    private Authenticator.Credentials sendResult;

    public GmailSendJob(MailMessage message) {
        super(message);
    }

    @Override
    protected boolean sendMessage(MailMessage message) throws BaseMailException, IOException {
        // Created once per job and kept in the field, so cancel and checkCancelled clear the same
        // client that is sending.
        Authenticator client = getGmailClient();
        // The MIME task runs checkCancelled, so a cancel requested while the body is being built
        // throws a BaseMailException from that task instead of reaching authenticate.
        MessageBody body = MessageBody.loadWithLock(message.createSendRequest(false), new MimeTask() {
            @Override
            public void run() throws BaseMailException {
                checkCancelled();
            }
        });
        try {
            sendResult = client.authenticate(body, new StepProgressListener() {
                @Override
                public void onStepProgress(long current, long total) {
                    // Byte counts from the transfer are forwarded to the job's progress.
                    updateProgress(current, total);
                }

                @Override
                public void execute() throws SendIOException {
                    // Called through the listener's execute hook; a SendIOException from
                    // onLastBytesSent propagates out of authenticate.
                    onLastBytesSent();
                }
            });
            return true;
        } catch(AuthResponse ex) {
            // A code of 404 is not rethrown: the conversation id is cleared and false is returned,
            // so the caller sees an unsent message without an exception. Every other code
            // propagates.
            if(ex.getCode() == 404) {
                message.setConversationId(null);
                return false;
            } else {
                throw ex;
            }
        }
    }

    @Override
    protected void onFinished(Task.TaskResult result) {
        if (result.isSuccess()) {
            // The mailbox of type 5 receives the copy, while the original is first moved to the
            // mailbox of type 3 before it is deleted.
            Mailbox sent = getAccount().findMailboxByType(5);
            final MailMessage message = getMessage();
            message.setMailbox(getAccount().findMailboxByType(3));
            //Make a copy, because message will be deleted soon
            final MailMessage copy = (MailMessage) message.copy();
            // A failed delete is only logged, so the copy is still added to the found mailbox.
            try {
                message.delete();
            } catch (SimpleException ex) {
                Logger2.error(Logger2.LogCategory.LOG, "delete draft message fail when success send message." + ex.toString());
            }

            sent.addMessage(copy);
            // The server lookup needs a Gmail account and a non-empty subject on the found
            // mailbox, which is used as the folder name for the uid search and the header fetch.
            if (getAccount().isGmail() && !TextUtils2.isEmpty(sent.getSubject())) {
                // Flag 1024 stays on the copy until the server uid is found and is cleared only on
                // that path, so a failed lookup leaves it set.
                copy.setGmailId(sendResult.getUsername());
                copy.setConversationId(sendResult.getPassword());
                copy.addFlag(1024);
                // A separate store is created for this lookup and closed in the finally below,
                // even when open or the search throws.
                ImapMailStore imapClient = (ImapMailStore)SyncJobFactory.createSyncJob(getAccount(), true);
                try {
                    imapClient.open();
                    String uid = imapClient.getFolderPath(sent.getSubject(), copy.getGmailMessageId());
                    if (!TextUtils2.isEmpty(uid)) {
                        copy.setServerId(uid);
                        copy.clearFlag(1024);
                        try {
                            // Only INTERNALDATE and MESSAGEID are fetched. The callback's
                            // parameter is the dto MailMessage, whose received time becomes the
                            // server timestamp and whose getMailboxName value becomes the message
                            // id.
                            imapClient.fetchMessageHeader(sent.getSubject(), copy.getServerId(), Lists.newArrayList(FetchAttribute.INTERNALDATE, FetchAttribute.MESSAGEID), new ResultCallback.MessageCallback() {
                                @Override
                                public void onResult(com.eldaren.email.send.dto.MailMessage message) {
                                    copy.setServerTimeStamp(message.getReceivedTime());
                                    copy.setMessageId(message.getMailboxName());
                                }
                            });
                        } catch (Exception e) {
                            Logger2.error(Logger2.LogCategory.IMAP, "Get exception when download fields after send job. " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    // Lookup errors are logged rather than thrown, so super.onFinished is still
                    // reached after a failed lookup.
                    Logger2.error(Logger2.LogCategory.IMAP, "Get the uid of the sent mail fail" + e.toString());
                } finally {
                    try {
                        imapClient.close();
                    } catch (Exception e) {
                        Logger2.error(Logger2.LogCategory.IMAP, "Close imap client fail after send job. " + e.toString());
                    }
                }
                if (Logger2.debugEnabled) {
                    Logger2.debug("GmailApiSendJob", "Send email success, server id is %s, gmail message id is %s, rfc822 message id is %s.", copy.getServerId(), copy.getGmailMessageId(), copy.getMessageId2());
                }
            }
        }
        super.onFinished(result);
    }

    @Override
    public void cancelPendingSend() {
        // The unlocked check avoids queuing work for a finished or cancelled job. sendActive is
        // checked again under sendLock on the serial executor because it can change before the
        // task runs. markDone comes before cancel.
        if (! isCancelled() && sendActive) {
            TaskExecutor.executeSerial(new Runnable() {
                @Override
                public void run() {
                    synchronized(sendLock){
                        if (sendActive) {
                            markDone();
                            cancel();
                        }
                    }
                }
            }, Task.TaskPriority.UI);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (gmailClient != null) {
            // When the Google API is available, the clear is posted to the serial executor at UI
            // priority and cancel returns before it runs; otherwise the clear happens inline.
            if (PlatformServices.getInstance().isGoogleApiAvailable()) {
                TaskExecutor.executeSerial(new Runnable() {
                    @Override
                    public void run() {
                        gmailClient.clear();
                    }
                }, Task.TaskPriority.UI);
            } else {
                gmailClient.clear();
            }
        }
    }

    @Override
    public void checkCancelled() throws BaseMailException {
        // The client is cleared before the exception is thrown, so a later send in this job would
        // reuse a cleared client.
        if (isCancelRequested()) {
            if (gmailClient != null) {
                gmailClient.clear();
            }
            throw new BaseMailException("canceled by user while create Rfc822");
        }
    }

    private Authenticator getGmailClient() {
        if (gmailClient == null) {
            AuthenticatorFactory factory = AuthenticatorRegistry.getFactory();
            // With no registered factory, the first send fails with UnsupportedOperationException
            // instead of a BaseMailException.
            if (factory == null) {
                throw new UnsupportedOperationException("GmailClientFactory is empty");
            }
            AccountConfig config = getAccount().getHostAuth().buildAuthInfo(false);
            String emailAddress = getAccount().getEmailAddress();
            gmailClient = factory.createAuthenticator(config, emailAddress);
        }
        return gmailClient;
    }
}
