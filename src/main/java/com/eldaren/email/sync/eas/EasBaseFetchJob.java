/*
 * Base for message fetch jobs that download a message body or its full MIME over EAS and store it
 * in the local model. Each fetch method records a send time on the account worker. It then sends
 * either a FetchBodyCommand request or a SyncFetchCommand through the transport cast to EasClient,
 * and hands the returned SendContext to storeMessageBody. storeMessageBody writes the body and
 * attachments inside one unit of work. Full fetches set the loaded flag to 3 and truncated ones
 * set it to 2; the subclass picks the method through BodyFetchMode.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.exception.RetryException;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.convert.MetaConverter;
import com.eldaren.email.contact.ProgressListener;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.UnitOfWork;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.itemoperations.FetchBodyCommand;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.PolicyStatus;
import com.eldaren.email.eas.sync.MailboxParams;
import com.eldaren.email.exchange.eas.sync.mail.BodyTruncation;
import com.eldaren.email.exchange.eas.sync.mail.SyncFetchCommand;
import com.eldaren.email.exchange.eas.sync.mail.SyncFetchParser;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.MessageDetail;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AccountJob2;
import com.eldaren.email.sync.AccountStatusChecker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

abstract class EasBaseFetchJob extends AccountJob2 {
    /**
     * Truncation used only by fetchTruncated; fetchMessage asks for TRUNCATE_NONE instead.
     */
    private static final BodyTruncation truncateLimit = BodyTruncation.TRUNCATE_512B;
    /**
     * Built once from the account at construction and used by both runnability checks.
     */
    private final AccountStatusChecker limiter;

    EasBaseFetchJob(final MailMessage message) {
        super(message);
        limiter = new AccountStatusChecker(getAccount());
    }

    @Override
    protected boolean isRunnable() {
        return limiter.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        // Besides the base checks, the job waits while the account is local or its worker does not
        // allow sending. Each fetch method then records a send time on that same worker.
        return super.isRunnableNow() && limiter.isNotLocalAccount() && getAccount().getWorker().isSendAllowed();
    }

    protected boolean fetchMime() throws RetryException, EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        // Requests the body by the message's RFC headers and mailbox with type "4" and no size
        // limit. A null context stores nothing, and the method returns false.
        FetchBodyCommand.FetchBodyParams fetchParams = new FetchBodyCommand.FetchBodyParams(getMessage().toRfcHeaders(), getMailbox().toEntity(), "4");
        SendContext context = ((EasClient) getTransport()).fetchBody(fetchParams);
        if (context != null) {
            // Stored as MIME with the ALL size as truncation size; the message is then marked
            // fully loaded with flag 3.
            storeMessageBody(context, true, DownloadSizeLimit.ALL.getSize());
            getMessage().setFlagLoaded(3);
            return true;
        }
        return false;
    }

    protected boolean fetchMessage(final ProgressListener progress) throws EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        // Unlike the FetchBodyCommand methods, this goes through a Sync request keyed by the
        // message's server id, with no truncation and the mailbox's sync window. The progress
        // listener is passed straight to the client.
        MailboxParams params = new MailboxParams(
                getMailbox().toEntity()
        );

        SyncFetchCommand.SyncFetchParams getAttachment = new
                SyncFetchCommand.SyncFetchParams(
                getMessage().getServerId(),
                BodyTruncation.TRUNCATE_NONE,
                getMailbox().getSyncWindow()
        );
        try {
            SyncFetchParser.SyncFetchResult fetchResult = ((EasClient) getTransport()).fetchMessage(params, getAttachment, progress);
            // A non-empty sync key from the response replaces the mailbox's key; an empty one
            // leaves the old key unchanged.
            if (!TextUtils2.isEmpty(fetchResult.getSyncKey())) {
                getMailbox().setSyncKey(fetchResult.getSyncKey());
            }
            if (fetchResult.getContext() != null) {
                storeMessageBody(fetchResult.getContext(), true, DownloadSizeLimit.ALL.getSize());
                getMessage().setFlagLoaded(3);
                return true;
            }
        } catch (PolicyStatus e) {
            // PolicyStatus is handled as an invalid sync key. The mailbox key is reset to "0",
            // every message in the mailbox gets flag 524288, and the mailbox's sync-running state
            // is cleared. The method then falls through to return false.
            Logger2.warn("EasFetchJob", "Sync key is invalid when fetch email(mailbox: %s, account: %s)", getMailbox().getDisplayName(), getAccount().getEmailAddress());
            getMailbox().setSyncKey("0");
            for (MailMessage msg : getMailbox().getMessages()) {
                msg.addFlag(524288);
            }
            getMailbox().setSyncRunning(false);
        }
        return false;
    }

    protected boolean fetchEntireBody() throws RetryException, EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        // Same request as fetchMime but with type "2". It is stored as a non-MIME body and still
        // marked fully loaded with flag 3.
        FetchBodyCommand.FetchBodyParams fetchParams = new FetchBodyCommand.FetchBodyParams(getMessage().toRfcHeaders(), getMailbox().toEntity(), "2");
        SendContext context = ((EasClient) getTransport()).fetchBody(fetchParams);
        if (context != null) {
            storeMessageBody(context, false, DownloadSizeLimit.ALL.getSize());
            getMessage().setFlagLoaded(3);
            return true;
        }
        return false;
    }

    protected boolean fetchTextPreview() throws EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        // Asks for type "1" capped at 500. It stores the NOT_SET size as the truncation size and
        // marks the message partly loaded with flag 2.
        FetchBodyCommand.FetchBodyParams fetchParams = new FetchBodyCommand.FetchBodyParams(getMessage().toRfcHeaders(), getMailbox().toEntity(), "1", 500);
        SendContext context = ((EasClient) getTransport()).fetchBody(fetchParams);
        if (context != null) {
            storeMessageBody(context, false, DownloadSizeLimit.NOT_SET.getSize());
            getMessage().setFlagLoaded(2);
            return true;
        }
        return false;
    }

    protected boolean fetchTruncated() throws EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        // Mirrors fetchMessage with TRUNCATE_512B, no progress listener and non-MIME storage
        // marked with flag 2. The same PolicyStatus reset applies.
        MailboxParams params = new MailboxParams(getMailbox().toEntity());

        SyncFetchCommand.SyncFetchParams getAttachment = new
                SyncFetchCommand.SyncFetchParams(
                getMessage().getServerId(),
                truncateLimit,
                getMailbox().getSyncWindow());
        try {
            SyncFetchParser.SyncFetchResult fetchResult = ((EasClient) getTransport()).fetchMessage(params, getAttachment, null);
            if (!TextUtils2.isEmpty(fetchResult.getSyncKey())) {
                getMailbox().setSyncKey(fetchResult.getSyncKey());
            }
            if (fetchResult.getContext() != null) {
                storeMessageBody(fetchResult.getContext(), false, DownloadSizeLimit.NOT_SET.getSize());
                getMessage().setFlagLoaded(2);
                return true;
            }
        } catch (PolicyStatus e) {
            Logger2.warn("EasFetchJob", "Sync key is invalid when fetch email(mailbox: %s, account: %s)", getMailbox().getDisplayName(), getAccount().getEmailAddress());
            getMailbox().setSyncKey("0");
            for (MailMessage msg : getMailbox().getMessages()) {
                msg.addFlag(524288);
            }
            getMailbox().setSyncRunning(false);
        }
        return false;
    }

    protected boolean fetchBodyWithLimit(int limitSize) throws EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        // Requests type "2" capped at limitSize and records limitSize as the last truncation size.
        // EasFetchMessageJob.chooseFetchModeWith compares that size with its next effective limit.
        FetchBodyCommand.FetchBodyParams fetchParams = new FetchBodyCommand.FetchBodyParams(getMessage().toRfcHeaders(), getMailbox().toEntity(), "2", limitSize);
        SendContext context = ((EasClient) getTransport()).fetchBody(fetchParams);
        if (context != null) {
            storeMessageBody(context, false, limitSize);
            // A null isResolved counts as false. A resolved mailbox marks the message partly
            // loaded (2), otherwise it is marked fully loaded (3).
            if (Defaults.firstNonNull(context.getMailbox().isResolved(), false)) {
                getMessage().setFlagLoaded(2);
            } else {
                getMessage().setFlagLoaded(3);
            }
            return true;
        }
        return false;
    }


    /**
     * Both the commit and clearing flag 1048576 apply to the MIME and non-MIME branches. Because commit
     * runs in finally, changes made before an exception are committed too.
     */
    private void storeMessageBody(final SendContext context, final boolean mime, final int sizeLimit) {
        // A null context stores nothing and opens no unit of work.
        if (context != null) {
            UnitOfWork.begin();
            try {
                if (mime) {
                    getMessage().applyMime(context);
                } else {
                    // This only logs when the stored body has a non-empty display name and the
                    // response's SMTP address is empty; storing continues either way.
                    if (getMessage().getBodyOrNull() != null && !TextUtils2.isEmpty(getMessage().getBodyOrNull().getDisplayName()) && TextUtils2.isEmpty(context.getMailbox().getSmtpAddress())) {
                        Logger2.log(Logger2.LogCategory.EAS, "empty html while txt is not empty");
                    }
                    getMessage().setBodyMeta(MetaConverter.toBodyMeta(context.getMailbox()));
                    // chooseFetchModeWith fetches a flag-2 message again only when this value is
                    // non-negative and below its current effective limit.
                    getMessage().setLastTruncationSize(sizeLimit);
                    // The list holds every attachment with a non-empty body type, not only
                    // duplicates. occurrenceMap counts lower-cased names, and duplicateNames
                    // gathers the names to replace as a group.
                    ArrayList<MessageDetail> duplicateAttachments = new ArrayList<MessageDetail>();
                    HashMap<String, Integer> occurrenceMap = new HashMap<String, Integer>();
                    HashSet<String> duplicateNames = new HashSet<String>();

                    // First pass: counts each lower-cased file name and collects the attachments
                    // that have a content id. Names differing only in case, such as "A.pdf"
                    // and "a.pdf", count as one name. A null file name throws here.
                    for (MessageDetail detail : context.getAttachments()) {
                        String name = detail.getItemKey().toLowerCase();
                        if (!TextUtils2.isEmpty(detail.getBodyType())) {
                            duplicateAttachments.add(detail);
                        }

                        if (occurrenceMap.get(name) == null) {
                            occurrenceMap.put(name, 1);
                        } else {
                            occurrenceMap.put(name, occurrenceMap.get(name) + 1);
                        }
                    }

                    // Attachments whose file names occur more than once are replaced as a group below
                    for (MessageDetail element : duplicateAttachments) {
                        String name = element.getItemKey().toLowerCase();

                        // An attachment with a content id and a unique name merges into the stored one.
                        // Shared names cannot be matched one to one. For example, two "scan.jpg"
                        // give a count of 2, so all stored "scan.jpg" are removed and every copy
                        // is added again.
                        if (occurrenceMap.get(name) > 1) {
                            duplicateNames.add(name);
                            continue;
                        }

                        getMessage().mergeAttachment(Attachment.create(MetaConverter.toAttachmentMeta(element)));
                    }

                    // duplicateNames holds only names seen on attachments with a content id. A
                    // repeated name whose copies all lack one is neither merged nor replaced.
                    getMessage().removeAttachmentsNamed(duplicateNames);
                    // This walks all attachments again, so every attachment with a collected name
                    // is re-added, including copies whose body type is empty.
                    for (MessageDetail detail : context.getAttachments()) {
                        if (duplicateNames.contains(detail.getItemKey().toLowerCase())) {
                            getMessage().addAttachment(Attachment.create(MetaConverter.toAttachmentMeta(detail)));
                        }
                    }
                }
                getMessage().clearFlag(1048576);
            } finally {
                UnitOfWork.current().commit();
            }
        }
    }

    /**
     * Sums attachment sizes, plus 30 times the body text size when that is known. For example,
     * attachments of 10000 and 5000 with a text size of 1000 give 15000 + 30000 = 45000.
     */
    protected int getEstimatedSize() {
        MailMessage message = getMessage();
        int estimatedSize = 0;
        for (Attachment attachment : message.getAttachmentList()) {
            estimatedSize += attachment.getSize();
        }
        if (message.getBodyOrNull() != null && message.getBodyOrNull().getTextSize() != null) {
            estimatedSize += message.getBodyOrNull().getTextSize() * 30;
        }
        return estimatedSize;
    }

    /**
     * Results of the subclass's mode choice. ENTIRE_MIME runs fetchMime, ENTIRE_BODY runs
     * fetchEntireBody, PARTIAL_BODY runs fetchBodyWithLimit or fetchTextPreview, and NO_BODY
     * fetches nothing.
     */
    enum BodyFetchMode {ENTIRE_MIME, ENTIRE_BODY, PARTIAL_BODY, NO_BODY}
}
