/*
 * Downloads Exchange ActiveSync email changes for one mailbox in repeated batches, applying adds,
 * deletes and property updates to the local model after each batch. Before a batch, an item
 * estimate chooses the sync state that is passed with 500 and the mailbox data to the request;
 * this happens only when no sync state is set, the mailbox is assigned and the state is -2. The
 * mailbox's server id holds the sync key: each applied batch stores the new key, and a bad key
 * resets it to "0" before retrying. When every batch completes without cancellation, messages
 * still carrying flag 524288 are marked synced.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.api.model.EntityNotFoundException;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.model.factory.ModelFactory;
import com.eldaren.email.api.model.SyncWindow;
import com.eldaren.email.exchange.eas.InvalidSyncKeyException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.BadSyncKeyException;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.commandstatus.EasStaleFolderListException;
import com.eldaren.email.exchange.eas.itemsync.GetItemEstimateCommand.GetItemEstimateParams;
import com.eldaren.email.exchange.eas.itemsync.email.EmailPropertyUpdate;
import com.eldaren.email.exchange.eas.itemsync.email.EmailPropertyUpdate.Verb;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncCommand.EmailSyncParams;
import com.eldaren.email.exchange.eas.itemsync.email.EmailSyncResult;
import com.eldaren.email.job.AbsEmailSyncJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.FlagChecker;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.Message;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.EmailBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EasEmailSyncJob extends AbsEmailSyncJob {
    private final static String logTag = EasEmailSyncJob.class.getSimpleName();
    /**
     * Counts every add received across all batches, including adds that match existing messages.
     * It is reported only in the request-limit error log.
     */
    private int downloadedMessageCount = 0;
    private long syncStartTime;
    /**
     * Stays -1 until an item estimate succeeds, then holds the server's estimate for the same log.
     */
    private long estimatedNewCount = -1;

    public EasEmailSyncJob(Mailbox mailbox) {
        super(mailbox);
    }

    /**
     * Keeps syncing while batches report more data. The server and local message lists are swept
     * for flag 524288 only after all batches are applied.
     */
    @Override
    protected void performSync() throws RequestExceedLimitException, InvalidSyncKeyException, EasStaleFolderListException, CancelException, IOException {
        syncStartTime = System.currentTimeMillis();
        boolean moreAvailable = true;
        // Cancellation is only checked between batches. A cancelled run skips the flag sweep
        // below.
        while (moreAvailable && !isCancelled()) {
            moreAvailable = syncBatch();
        }
        if (moreAvailable) {
            return;
        }
        List<Message> staleMessages = getMailbox().getServerMessages();
        for (Message staleMessage : staleMessages) {
            if (staleMessage.hasFlag(524288)) {
                staleMessage.markSynced();
                if (LogUtils.DEBUG_STALE_MESSAGE) {
                    LogUtils.debug(logTag, "soft delete stale message: %s in mailbox: %s",
                            staleMessage.getSubject2(), staleMessage.getLocalMailbox());
                }
            }
        }
        staleMessages = getMailbox().getLocalMessages();
        for (Message staleMessage : staleMessages) {
            if (staleMessage.hasFlag(524288)) {
                staleMessage.markSynced();
                if (LogUtils.DEBUG_STALE_MESSAGE) {
                    LogUtils.debug(logTag, "soft delete stale message: %s in mailbox: %s",
                            staleMessage.getSubject2(), staleMessage.getLocalMailbox());
                }
            }
        }
    }

    private boolean syncBatch() throws RequestExceedLimitException, InvalidSyncKeyException, EasStaleFolderListException, CancelException, IOException {
        boolean isInitialSync = getMailbox().isUnassigned();
        // If fetching the estimate fails for any reason, the state falls back to 3, so the batch
        // still runs.
        if (hasNoSyncState() && !isInitialSync && getSyncState() == -2) {
            try {
                fetchItemEstimate();
            } catch (Exception e) {
                LogUtils.logException(LogCategory.EAS, e, "Get item estimate exception: ");
                setSyncState(3);
            }
        }

        EmailSyncResult emailSyncResult;
        try {
            emailSyncResult = ((JadeEasClient)getClient()).emailSync(new EmailSyncParams(getSyncState(),
                    500, getMailbox().toData()));
        } catch (BadSyncKeyException e) {
            getMailbox().setServerId("0");
            List<Message> messagesRequestHeader = getMailbox().getServerMessages();
            for (Message message : messagesRequestHeader) {
                message.setSizeLimit(524288);
            }
            return true;
        } catch (RequestExceedLimitException e) {
            LogUtils.error(logTag, "Email Sync job : got EAS 503 error, has download %d new messages' header, estimate new message count: %d, job running lasts: %d(ms)",
                    downloadedMessageCount, estimatedNewCount, System.currentTimeMillis() - syncStartTime);
            getAccount().getRequestLimiter().onLimitExceeded();
            throw e;
        }
        String newServerId = emailSyncResult.getSyncKey();
        // A returned key of "0" resets the stored key and aborts before anything from this result
        // is applied.
        if (newServerId.contentEquals("0")) {
            getMailbox().setServerId("0");
            throw new InvalidSyncKeyException("server return a invalid sync key");
        }

        applySyncResult(emailSyncResult);

        // A first sync always asks for another batch, whatever the server's more-available marker
        // says.
        return isInitialSync || emailSyncResult.isMoreAvailable();
    }

    /**
     * Maps the server's estimate to a sync state. For example, 400 gives 2, 200 gives 3, 100 gives
     * 4, 40 or 0 gives 5, and -1 gives 3. Status 4 from the estimate command first resets the
     * stored key to "0", and the exception then reaches syncBatch, which falls back to state 3.
     */
    private void fetchItemEstimate() throws CommandStatusException, CancelException {
        JadeEasClient client = (JadeEasClient)getClient();
        if (-2 == getSyncState()) {
            GetItemEstimateParams getItemEstimateParams = new GetItemEstimateParams(getMailbox().toData(), SyncWindow.fromValue(3));
            long itemEstimate;
            try {
                itemEstimate = client.getItemEstimate(getItemEstimateParams);
            } catch (CommandStatusException e) {
                if (4 == e.getStatus()) {
                    getMailbox().setServerId("0");
                }

                throw e;
            }

            // choose the next sync state from the server's estimate of new items
            if (itemEstimate > 350L) {
                setSyncState(2);
            } else if (itemEstimate <= 150L && itemEstimate != -1L) {
                if (itemEstimate > 75L) {
                    setSyncState(4);
                } else {
                    setSyncState(5);
                }
            } else {
                setSyncState(3);
            }

            estimatedNewCount = itemEstimate;
        }
    }

    /**
     * Applies adds first, then hard and soft deletes together, then property updates. The new sync
     * key is stored last, so the next batch's request is built from it.
     */
    private void applySyncResult(EmailSyncResult emailSyncResult) {
        List<EmailBean> newMessages = emailSyncResult.getAdds();
        applyNewMessages(newMessages);

        List<String> deletedMessages = new ArrayList<>();
        List<String> serverDeletedMessages = emailSyncResult.getDeletes();
        deletedMessages.addAll(serverDeletedMessages);
        List<String> softDeletedMessages = emailSyncResult.getSoftDeletes();
        deletedMessages.addAll(softDeletedMessages);
        deleteServerMessages((Collection)deletedMessages);

        List<EmailPropertyUpdate> updates = emailSyncResult.getUpdates();
        applyPropertyUpdates(updates);

        getMailbox().setServerId(emailSyncResult.getSyncKey());
        if (LogUtils.DEBUG_SYNC) {
            LogUtils.debug(logTag, "Got %d new messages, %d updates, %d deletes", serverDeletedMessages.size(), updates.size(), deletedMessages.size());
        }
    }

    /**
     * With no local message for the server id, a new message is created. A local message with flag
     * 524288 whose subject or timestamp differ is marked synced and replaced by a new message,
     * skipping the attachment merge. A matching one gets setStatus(524288). That message, like an
     * existing message without the flag, then has its attachments merged if it carries flag 16384.
     */
    private void applyNewMessages(List<EmailBean> newMessages) {
        for (EmailBean newMessage : newMessages) {
            downloadedMessageCount++;
            IMessage message = getMailbox().findMessage(newMessage.getServerId());
            if (message != null) {
                if (message.hasFlag(524288)) {
                    if (!this.isSameMessage(message, newMessage)) {
                        if (LogUtils.DEBUG_STALE_MESSAGE) {
                            LogUtils.debug(logTag, "delete stale message %s, and add new message %s", message.getSubject2(), newMessage.getServerId());
                        }
                        message.markSynced();
                        // Missing flags count as 0; flag 8192 resets the bean's flags before the
                        // message is built.
                        int flags = FlagChecker.getOrDefault(newMessage.getMessageData().getFlags(), Integer.valueOf(0));
                        if (FlagChecker.hasFlag(flags, 8192)) {
                            newMessage.resetFlags();
                        }
                        Message createdMessage = (Message)ModelFactory.getInstance().createMessage(newMessage);
                        this.resetMessageFields(createdMessage);
                        getMailbox().addMessageAsync(createdMessage);
                        continue;
                    } else {
                        if (LogUtils.DEBUG_STALE_MESSAGE) {
                            LogUtils.debug(logTag, "merge stale message: " + newMessage.getServerId());
                        }
                        message.setStatus(524288);
                    }
                } else {
                    if (LogUtils.DEBUG_STALE_MESSAGE) {
                        LogUtils.debug(logTag, "message %s already exists, no need to add", message.getSubject2());
                    }
                }

                if (message.hasFlag(16384)) {
                    if (LogUtils.DEBUG_STALE_MESSAGE) {
                        LogUtils.debug(logTag, "merge stale attachment, message: " + message.getSubject2());
                    }
                    mergeAttachments(message, newMessage);
                    message.setStatus(16384);
                }
            } else {
                Message createMessage = (Message)ModelFactory.getInstance().createMessage(newMessage);
                this.resetMessageFields(createMessage);
                getMailbox().addMessageAsync(createMessage);
            }
        }
    }

    /**
     * Only messages with flag 268435456 change: both body parts are emptied and the flags are set
     * to 0x3.
     */
    private void resetMessageFields(Message message) {
        if (FlagChecker.hasFlag(Integer.valueOf(message.getFlagBits()), 268435456)) {
            message.resolveBody().setHtmlContent("");
            message.resolveBody().setTextContent("");
            message.setFlags(0x3);
        }
    }

    /**
     * TextUtils.equals treats two null subjects as equal; the timestamps must also be equal.
     */
    private boolean isSameMessage(IMessage message, EmailBean newMessage) {
        if (TextUtils.equals((CharSequence)message.getSubject(), (CharSequence)newMessage.getMessageData().getSubject()) &&
                (((Message)message).getTimestampValue().equals(newMessage.getMessageData().getTimeStamp()))) {
            return true;
        }

        return false;
    }

    /**
     * Pairs each local attachment with incoming ones by MIME type. Exactly one match gives its
     * server key and is removed from the incoming list; zero or several matches download the local
     * attachment instead. So two local PDFs against one incoming PDF give the key to the first and
     * make the second download. Unmatched incoming attachments are added as new ones.
     */
    private void mergeAttachments(IMessage message, EmailBean newMessage) {
        List<AttachmentData> newMessageAttachment = newMessage.getAttachments();
        for (IAttachment attachment : message.getAttachments()) {
            int cnt = 0;
            AttachmentData tmpAttachemnt = null;
            for (AttachmentData messageAttachment : newMessageAttachment) {
                if (TextUtils.equals((CharSequence) attachment.getMimeType(), (CharSequence) messageAttachment.getMimeType())) {
                    cnt++;
                    tmpAttachemnt = messageAttachment;
                }
            }
            if (1 == cnt) {
                ((Attachment) attachment).setServerKey(tmpAttachemnt.getServerKey());
                // The removal happens after the inner loop ends, so the list is not changed while
                // it is being iterated.
                newMessageAttachment.remove(tmpAttachemnt);
            } else {
                attachment.download();
            }
        }

        for (AttachmentData attachmentData : newMessageAttachment) {
            message.addAttachment(Attachment.fromData(attachmentData));
        }
    }

    /**
     * Each id is handled on its own. A null lookup falls back to findStaleMessage, while an
     * EntityNotFoundException is only logged, without trying that fallback.
     */
    private void deleteServerMessages(Collection<String> messages) {
        for (String serverId : messages) {
            try {
                Message toDelete = (Message) getMailbox().getMessageByServerId(serverId);
                if (toDelete != null) {
                    toDelete.markSynced();
                } else {
                    toDelete = (Message) getMailbox().findStaleMessage(serverId);
                    if (toDelete != null) {
                        toDelete.markSynced();
                    }
                }
            } catch (EntityNotFoundException e) {
                LogUtils.info(LogCategory.EAS, "No message found which has been requested to delete by server");
            }
        }
    }

    private void applyPropertyUpdates(List<EmailPropertyUpdate> updates) {
        for (EmailPropertyUpdate emailPropertyUpdate : updates) {
            Message message = null;
            try {
                // If this mailbox's lookup throws, an account-wide search by server id is tried; a
                // null result from either lookup is logged and skipped.
                message = (Message) getMailbox().getMessageByServerId(emailPropertyUpdate.getServerId());
            } catch (EntityNotFoundException e) {
                message = (Message) getAccount().findMessageByServerId(emailPropertyUpdate.getServerId());
            }

            if (message != null) {
                applyPropertyUpdate(message, emailPropertyUpdate);
            } else {
                LogUtils.error("MailClient", "No local message found with server-id %s in account:%s, which has server update.", emailPropertyUpdate.getServerId(), getAccount().getDisplayName());
            }
        }
    }

    /**
     * Only the properties present in the update are applied. REPLY and REPLY_ALL mark the message
     * replied; verbs other than these and FORWARD change nothing.
     */
    private void applyPropertyUpdate(Message message, EmailPropertyUpdate emailPropertyUpdate) {
        if (emailPropertyUpdate.hasRead()) {
            message.updateRead(emailPropertyUpdate.isRead());
        }

        if (emailPropertyUpdate.hasFlagged()) {
            message.updateStarred(emailPropertyUpdate.isFlagged());
        }

        if (emailPropertyUpdate.hasVerb()) {
            boolean isReply = false;
            boolean isForward = false;
            Verb verb = emailPropertyUpdate.getVerb();
            switch (verb) {
                case REPLY:
                case REPLY_ALL:
                    isReply = true;
                    break;
                case FORWARD:
                    isForward = true;
                    break;
                default:
                    break;
            }

            if (isReply) {
                message.updateReplied(true);
            }
            if (isForward) {
                message.updateStarred(true);
            }
        }
    }
}
