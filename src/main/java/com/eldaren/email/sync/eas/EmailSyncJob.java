/*
 * Downloads email changes for one mailbox over EAS and applies them to the local model.
 * syncMessages calls syncOnce repeatedly. Each pass may first estimate the item count to pick a
 * sync window, which it stores in the cached state. It then builds a fetch request whose
 * truncation depends on the protocol version and the sync policy. applySyncResult applies
 * deletions, additions and updates, in that order, before storing the new sync key. Flag 524288
 * ties the passes together: it is set on every visible message when the server rejects the key,
 * cleared when the server sends the same message again, and swept once the sync completes. The
 * time of the last successful non-initial pass is written to the mailbox in a finally block.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.sync.model.ModelFactory;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.SyncOptions;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.Mailbox;
import com.eldaren.email.model.ValueUtils;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.exchange.EasApi;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.EasException2.EasParseException;
import com.eldaren.email.eas.EasSyncException;
import com.eldaren.email.eas.ProtocolVersion;
import com.eldaren.email.exchange.eas.sync.ItemEstimateCommands.ItemEstimateRequest;
import com.eldaren.email.exchange.eas.sync.mail.BodyTruncation;
import com.eldaren.email.exchange.eas.sync.mail.SyncCommands.SyncFetchRequest;
import com.eldaren.email.exchange.eas.sync.mail.SyncItemChange;
import com.eldaren.email.exchange.eas.sync.mail.SyncResult2;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AccountStatusChecker;
import com.eldaren.email.sync.AccountSyncJob;
import java.util.Objects;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.mailutil.SmimeTypes;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Repeats sync passes until the server has no more data or the job is aborted; a run that got
 * all the data then sweeps messages still carrying flag 524288.
 */
public class EmailSyncJob extends AccountSyncJob {
    /**
     * This truncation is used for protocol versions of 25 or below when the sync policy is not
     * HEAD_ONLY.
     */
    private static final BodyTruncation defaultTruncation = BodyTruncation.TRUNCATE_512B;
    private final AccountStatusChecker condition = new AccountStatusChecker(getAccount());
    /**
     * Counts every new-message entry received across all passes, including entries that already
     * exist locally. It is used only in the 503 log message.
     */
    private int downloadedCount = 0;
    /**
     * Stays -1 until estimateItemCount succeeds. Like downloadedCount, it only feeds the 503 log
     * message.
     */
    private long estimatedCount = -1;
    private long startTime;
    /**
     * A value of -1 means no non-initial pass has completed, so the finally block leaves the
     * mailbox sync time unchanged.
     */
    private long lastSyncTime = -1;

    public EmailSyncJob(Mailbox mailbox) {
        super(mailbox);
    }

    @Override
    protected void syncMessages() throws RetryException, EasStatusException, EasSyncException,
            StoreException, IOException {
        boolean hasMore = true;
        startTime = System.currentTimeMillis();

        try {
            while (hasMore && !isCancelRequested()) {
                hasMore = syncOnce();
            }
            // Reached when cancellation stopped the loop. The sweep is skipped because messages
            // still carrying flag 524288 may simply not have been sent again yet.
            if (hasMore) {
                return;
            }

            // messages still marked stale after the sync are soft deleted
            List<MessageItem> messageItems = new ArrayList<MessageItem>();
            for (MailMessage msg : getMailbox().getVisibleMessages()) {
                if (msg.hasFlag(524288)) {
                    messageItems.add(msg);
                    if (Logger2.VERBOSE) {
                        Logger2.debug("EasEmailSyncJob",
                                "soft delete stale message: %s in mailbox: %s", msg
                                .getServerId(),
                                msg.getMailbox
                                        ());
                    }
                }
            }

            // The same groupByMailbox call that deleteMessages uses for deletions requested by the
            // server.
            getAccount().groupByMailbox(messageItems);
        } finally {
            // This runs on every exit, including exceptions and cancellation, so the time of the
            // last completed non-initial pass is always kept.
            if (lastSyncTime != -1) {
                getMailbox().setSyncTime(lastSyncTime);
            }
        }
    }

    @Override
    protected boolean isRunnable() {
        return condition.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        return super.isRunnableNow() ? condition.isNotLocalAccount() : false;
    }

    private boolean syncOnce() throws RetryException, EasStatusException, EasSyncException,
            StoreException, IOException {
        boolean isInitialSync = getMailbox().isSyncKeyInitial();

        // An estimate is made only for a non-initial key while the cached state is -2, the same
        // sentinel that estimateItemCount checks. On any failure the window falls back to
        // min(maxSyncWindow, 3). For example, a maximum of 5 gives 3 and a maximum of 2 gives 2.
        if (isUnset() && !isInitialSync && getCachedState() == -2) {
            try {
                estimateItemCount();
            } catch (Exception e) {
                Logger2.error(Logger2.LogCategory.EAS, e, "Get item estimate exception: ");
                int maxSyncWindow = getAccount().getMaxSyncWindow();

                setCachedState(maxSyncWindow >= 3 ? 3 : maxSyncWindow);
            }
        }

        EasApi api;
        SyncResult2 result;
        try {
            api = (EasClient) getTransport();
            // The send time is recorded before every sync request, including each repeated pass.
            getAccount().getWorker().recordSendTime();
            result = api.syncEmail(buildSyncRequest());
        } catch (PolicyStatus e) {
            Logger2.warn("EasEmailSyncJob",
                    "Sync key is invalid when sync email(mailbox: %s, account: %s)",
                    getMailbox().getSubject(), getAccount().getName());
            getMailbox().setSyncKey("0");
            for (MailMessage msgSummary : getMailbox().getVisibleMessages()) {
                msgSummary.addFlag(524288);
            }

            return true;
        } catch (RetryException e3) {
            Logger2.warn("EasEmailSyncJob", "Email Sync job : got EAS 503 error, has download %d " +
                            "new messages' header, estimate new message count: %d, job running lasts:" +
                            " %d(ms)",
                    downloadedCount, estimatedCount, (System.currentTimeMillis() - startTime));
            getAccount().getWorker().onServiceUnavailable();
            throw e3;
        }

        // A returned key of "0" is stored and then treated as an error. None of that result's
        // changes are applied.
        if (result.getSyncKey().contentEquals("0")) {
            getMailbox().setSyncKey("0");
            throw new EasSyncException("server return a invalid sync key");
        }

        // All changes are applied before lastSyncTime moves. If applying throws, the previous time
        // is kept.
        applySyncResult(result);
        if (!isInitialSync) {
            lastSyncTime = System.currentTimeMillis();
        }
        // An initial pass always asks for another pass, so the key it just obtained is used at
        // least once.
        return isInitialSync || result.hasMore();
    }

    private void estimateItemCount() throws EasStatusException, EasParseException,
            StoreException, UnsupportedEncodingException {
        EasClient api = (EasClient) getTransport();
        if (-2 == getCachedState()) {
            ItemEstimateRequest itemEstimateRequest = new ItemEstimateRequest(getMailbox()
                    .toEntity(), SyncOptions.toCodeString(3));
            int count;
            try {
                count = api.countItems(itemEstimateRequest);
            } catch (EasStatusException e) {
                // Status code 4 resets the mailbox key to "0" before rethrowing. syncOnce's catch
                // then applies the fallback window.
                if (4 == e.getCode()) {
                    getMailbox().setSyncKey("0");
                }
                throw e;
            }

            // pick the sync window whose estimated message count lies in [15, 30]
            int dayCount = SyncOptions.getDayCount(3);
            int minFreq = 15;
            int maxFreq = 30;
            int maxWindow = Math.min(5, getAccount().getMaxSyncWindow());
            int lastFreq = 0;
            int optimalWindowSize = 1;
            int windowSize = 1;
            while (true) {
                if (windowSize > maxWindow) {
                    windowSize = optimalWindowSize;
                    break;
                }
                int windowFreq = SyncOptions.getDayCount(windowSize) * count / dayCount;
                if (windowFreq >= minFreq && windowFreq <= maxFreq)
                    break;
                if (windowFreq <= maxFreq) {
                    lastFreq = windowFreq;
                    optimalWindowSize = windowSize;
                    windowSize++;
                    continue;
                }
                if (1 != windowSize &&
                        Math.abs(minFreq - lastFreq) < Math.abs(windowFreq - maxFreq)) {
                    windowSize = optimalWindowSize;
                }
                break;
            }

            setCachedState(windowSize);
            // The estimate is kept only so the 503 log message can report it.
            estimatedCount = count;
        }
    }

    private SyncFetchRequest buildSyncRequest() {
        SyncFetchRequest request;
        // Versions above 25 take a numeric truncation size: 0 bytes for HEAD_ONLY, otherwise 500.
        // Older versions take a BodyTruncation value instead.
        if (ProtocolVersion.parse(getAccount().getProtocolVersion()) > 25) {
            int truncationSize = DownloadSizeLimit.HEAD_ONLY.equals(getAccount().getSyncPolicy())
                    ? 0 : 500;
            request = new SyncFetchRequest(getCachedState(), "1", truncationSize,
                    getMailbox().toEntity());
        } else {
            BodyTruncation truncation = DownloadSizeLimit.HEAD_ONLY.equals(getAccount().getSyncPolicy())
                    ? BodyTruncation.TRUNCATE_ALL : defaultTruncation;
            request = new SyncFetchRequest(getCachedState(), truncation, getMailbox().toEntity());
        }
        return request;
    }

    private void applySyncResult(SyncResult2 result) {
        // Deleted and removed ids are handled together and before the additions. The new sync key
        // is stored last, so a failure in any step leaves the old key in place.
        List<String> toDelete = new ArrayList<String>();
        toDelete.addAll(result.getDeletedIds());
        toDelete.addAll(result.getRemovedIds());
        deleteMessages(toDelete);

        addNewMessages(result.getNewMessages());
        applyServerUpdates(result.getUpdates());
        getMailbox().setSyncKey(result.getSyncKey());
        if (Logger2.DEBUG) {
            Logger2.debug("EasEmailSyncJob", "Got %d new messages, %d updates, %d deletes",
                    result.getNewMessages().size(), result.getUpdates().size(), toDelete.size());
        }
    }

    /**
     * Every server entry counts toward downloadedCount. A local message with flag 524288 is
     * replaced when it differs and kept when it matches. A local message without that flag is left
     * as it is, and an unknown id is built as a new message. For any message that is kept, flag
     * 16384 triggers an attachment merge.
     */
    private void addNewMessages(List<SendContext> sendContexts) {
        List<MessageItem> newMessageList = new ArrayList<MessageItem>();
        for (SendContext context : sendContexts) {
            downloadedCount++;
            MessageItem existedMsg = getMailbox().findMessage(context.getMessageId());

            if (existedMsg != null) {
                if (existedMsg.hasFlag(524288)) {
                    if (!isSameMessage(existedMsg, context)) {
                        if (Logger2.VERBOSE) {
                            Logger2.debug("EasEmailSyncJob",
                                    "delete stale message %s, and add new message %s",
                                    existedMsg.getServerId(), context.getMessageId());
                        }

                        ((MailMessage) existedMsg).deleteSoftly();

                        updateFlags(context);
                        MailMessage newMsgSummary = (MailMessage) ModelFactory.getInstance()
                                .buildMessage(context);
                        newMsgSummary.setState(2);
                        clearStaleBody(newMsgSummary);
                        newMessageList.add(newMsgSummary);
                        // The old message has just been replaced, so the attachment merge for flag
                        // 16384 is skipped.
                        continue;
                    } else {//merge
                        if (Logger2.VERBOSE) {
                            Logger2.debug("EasEmailSyncJob", "merge stale message: "
                                    + context.getMessageId());
                        }

                        existedMsg.clearFlag(524288);
                    }
                } else {
                    if (Logger2.VERBOSE) {
                        Logger2.debug("EasEmailSyncJob", "message %s already exists, no " +
                                "need to add", existedMsg.getServerId());
                    }
                }

                if (existedMsg.hasFlag(16384)) {
                    if (Logger2.VERBOSE) {
                        Logger2.debug("EasEmailSyncJob",
                                "merge stale attachment, message: " + existedMsg.getServerId());
                    }
                    applyAttachments(existedMsg, context);
                    existedMsg.clearFlag(16384);
                }
            } else {
                //new email found
                updateFlags(context);
                MailMessage newMessage = (MailMessage) ModelFactory.getInstance().buildMessage(context);
                newMessage.setState(2);
                clearStaleBody(newMessage);
                newMessageList.add(newMessage);
            }
        }

        // All new messages from this pass are added in a single call after the loop.
        getMailbox().addMessages(newMessageList);
    }

    /**
     * Sets bits in the value from getAttachmentCount, treating null as 0. The sign bit 0x4000000
     * equals the 67108864 that hasSignedFlag tests. The encryption bit 0x10000000 equals
     * 268435456, one of the values hasEncryptedFlag tests and the value clearStaleBody tests on
     * the built message.
     */
    private void updateFlags(SendContext context) {
        com.eldaren.email.send.dto.MailMessage message = context.getMessage();
        if (!hasSignedFlag(context) && SmimeTypes.hasSingleSignature(context)) {
            Integer flags = Defaults.firstNonNull(message.getAttachmentCount(), 0);
            message.setAttachmentCount(flags | 0x4000000);
        }
        if (!hasEncryptedFlag(context) && SmimeTypes.hasSingleEncrypted(context)) {
            Integer flags = Defaults.firstNonNull(message.getAttachmentCount(), 0);
            message.setAttachmentCount(flags | 0x10000000);
        }
    }

    private boolean hasSignedFlag(SendContext context) {
        return ValueUtils.containsFlag(context.getMessage().getAttachmentCount(), 67108864);
    }

    /**
     * Any one of the three bits counts as already encrypted, so updateFlags adds 0x10000000 only
     * when none of them is set.
     */
    private boolean hasEncryptedFlag(SendContext context) {
        return ValueUtils.containsFlag(context.getMessage().getAttachmentCount(), 134217728)
                || ValueUtils.containsFlag(context.getMessage().getAttachmentCount(),
                33554432) ||
                ValueUtils.containsFlag(context.getMessage().getAttachmentCount(),
                        268435456);
    }

    /**
     * When the built message has flag 268435456, the text and HTML bodies are blanked inside a
     * UnitOfWork. The commit sits in finally, so it runs even if a setter throws.
     */
    private void clearStaleBody(MailMessage newMessage) {
        if (newMessage.hasFlag(268435456)) {
            if (newMessage.getBodyOrNull() != null) {
                UnitOfWork.begin();
                try {
                    newMessage.getBodyOrNull().setTextContent("");
                    newMessage.getBodyOrNull().setHtmlContent("");
                } finally {
                    UnitOfWork.current().commit();
                }
            }
        }
    }

    /**
     * Two messages match when their conversation ids are equal by content and the local server
     * timestamp equals the received time. Objects.equals also treats two null timestamps as equal.
     */
    private boolean isSameMessage(MessageItem existedMsg, SendContext context) {
        return TextUtils2.contentEquals(((MailMessage) existedMsg).getConversationId(), context.getMessage().getConversationId())
        && Objects.equals(((MailMessage) existedMsg).getServerTimeStamp(), context.getMessage().getReceivedTime());
    }

    /**
     * Runs only for messages not yet synced. An existing attachment with exactly one match takes
     * its location, and that match is removed from the list obtained from context. Zero or
     * several matches start a download of the attachment. Whatever remains in the list is added as new
     * attachments.
     */
    private void applyAttachments(MessageItem existedMsg, SendContext context) {
        if (!((MailMessage) existedMsg).isSynced()) {
            List<MessageDetail> newAttachmentList = context.getAttachments();
            for (EmailSummary existedAttachment : ((MailMessage) existedMsg).getAttachmentList()) {
                int matchAttachmentCount = 0;
                MessageDetail matchedAttachment = null;
                // Every new attachment is scanned, and when there are several matches the last one
                // is kept. Only the count decides what happens next.
                for (MessageDetail newAttachment : newAttachmentList) {
                    if (AttachmentFiles.isSameAttachment(existedAttachment, newAttachment)) {
                        matchedAttachment = newAttachment;
                        matchAttachmentCount++;
                    }
                }

                if (matchAttachmentCount == 1) {
                    ((Attachment) existedAttachment).setLocation(matchedAttachment.getMimeType());
                    // The match is removed so it is neither reused for another existing attachment
                    // nor added again by the loop below.
                    newAttachmentList.remove(matchedAttachment);
                } else {
                    existedAttachment.download(false);
                }
            }

            for (MessageDetail newAttachment : newAttachmentList) {
                existedMsg.addAttachment(Attachment.create(MetaConverter.toAttachmentMeta(newAttachment)));
            }
        }
    }

    /**
     * Ids with no local message are logged and skipped. The messages that are found are passed
     * together to groupByMailbox.
     */
    private void deleteMessages(Collection<String> ids) {
        List<MessageItem> toBeDeleted = new ArrayList<MessageItem>();
        for (String messageId : ids) {
            MailMessage existedMessage = (MailMessage) getMailbox().findMessage(messageId);
            if (existedMessage == null) {
                Logger2.warn(Logger2.LogCategory.EAS, "No message found which has been requested" +
                        " to delete by server");
            } else {
                toBeDeleted.add(existedMessage);
            }
        }

        getAccount().groupByMailbox(toBeDeleted);
    }

    private void applyServerUpdates(List<SyncItemChange> changes) {
        for (SyncItemChange change : changes) {
            MailMessage existedMessage = (MailMessage) getMailbox().findMessage(change
                    .getServerId());
            if (existedMessage == null) {
                Logger2.warn("JadeMail", "No local message found with server-id %s in account:%s," +
                        " which has server update.", change.getServerId(), getAccount().getAccountName());
            } else {
                // A message with a pending sync operation is skipped, so the server change does
                // not replace the local change that is waiting to upload.
                if (existedMessage.hasPendingSyncOperation()) {
                    Logger2.debug("EasEmailSyncJob", "message is existed, and ready to upload");
                    continue;
                }
                // Flags-only changes set state 2. Full changes go to updateMessage, which
                // leaves the status alone.
                if (change.isFlagsOnly()) {
                    existedMessage.setFlags(change.getFlags());
                    existedMessage.setState(2);
                } else {
                    updateMessage(existedMessage, change);
                }
            }
        }
    }

    /**
     * Each field is written only when the change carries it. The replied and starred flags are set
     * only inside the follow-up branch, so a change without follow-up leaves them as they are.
     */
    private void updateMessage(MailMessage message, SyncItemChange change) {
        if (change.hasReference()) {
            message.setReferenceItemId(change.getReference());
        }
        if (change.hasSubject()) {
            message.setSubject(change.getSubject());
        }
        if (change.hasFollowUp()) {
            message.setFollowUp(change.getFollowUp());
            if (change.isReplied()) {
                message.setRepliedFlag(true);
            } else {
                message.setRepliedFlag(false);
            }
            if (change.isFlagged()) {
                message.setStarred(true);
            } else {
                message.setStarred(false);
            }
        }
    }
}
