/*
 * Downloads one attachment's content over EAS, as the EAS form of the generic attachment download
 * job. The scheduling checks go through the account status checker and the worker's send
 * permission. doDownload returns early for a missing message or an attachment that is already
 * loaded, and rejects attachments barred by policy or size. It then picks one of three paths: a
 * whole-body fetch that pairs attachments by name, a MIME fetch, or ranged chunk downloads when a
 * location reference exists. Every server request first records a send time with the account's
 * worker.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.eas.EasClient;
import com.eldaren.email.eas.httpstatus.RequestTooLargeException;
import com.eldaren.email.eas.itemoperations.FetchAttachmentCommand.AttachmentRange;
import com.eldaren.email.eas.itemoperations.FetchBodyCommand.FetchBodyParams;
import com.eldaren.email.eas.itemoperations.FetchBodyCommand.FetchMimeBodyParams;
import com.eldaren.email.eas.status.AvailabilityStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.eas.status.FolderStatus;
import com.eldaren.email.eas.status.NotFoundStatus;
import com.eldaren.email.eas.status.ProvisionStatus;
import com.eldaren.email.exception.ConnectionException;
import com.eldaren.email.exception.RetryException;
import com.eldaren.email.exception.ServerException;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.SecurityPolicy;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.send.dto.SendContext;
import com.eldaren.email.sync.AccountStatusChecker;

import java.io.IOException;

public class AttachmentDownloadJob extends com.eldaren.email.sync.AttachmentDownloadJob {
    /**
     * Built from the account when the job is constructed; both runnability checks consult it.
     */
    private final AccountStatusChecker gate = new AccountStatusChecker(getAccount());

    public AttachmentDownloadJob(Attachment attachment) {
        super(attachment);
    }

    @Override
    protected boolean isRunnable() {
        return gate.needsSync();
    }

    @Override
    protected boolean isRunnableNow() {
        // True only when the base class allows it, the account is not local and the worker allows
        // sending; every other combination yields false.
        boolean runnableNow = super.isRunnableNow();
        if (runnableNow && gate.isNotLocalAccount()) {
            return getAccount().getWorker().isSendAllowed();
        }
        return false;
    }

    @Override
    protected boolean doDownload() throws ConnectionException, ServerException, RetryException, EasStatusException, RequestTooLargeException, StoreException, IOException {
        boolean result = false;
        // With no owning message there is nothing to update, so the result stays false and nothing
        // is thrown.
        if (getAttachment().getMailMessage() == null) {
            Logger2.info("EasLoadAttachmentJob", "attachment has no message, "
                    + "maybe it has been deleted from message. so stop to download it.");
        } else if (getAttachment().isLoaded()) {
            // An already loaded attachment counts as success without any server request.
            result = true;
        } else {
            SecurityPolicy policy = getAccount().getSecurityPolicy();
            if (policy != null && policy.isDontAllowAttachments()) {
                throw new ConnectionException("Attachment is not allowed to download.");
            }

            // A negative account limit turns the size check off: a limit of -1 allows any size,
            // while a limit of 1000 rejects a 1001-byte attachment.
            if (getAccount().getMaxAttachmentSize() >= 0
                    && getAttachment().getSize() > getAccount().getMaxAttachmentSize()) {
                throw new ServerException("Can not download this attachment because its size exceeds limit.");
            }

            // The whole body is fetched only when there is no location reference and the message's
            // list lacks this attachment. The check below re-reads the location reference rather
            // than reusing this flag.
            boolean fetchWholeBody = TextUtils2.isEmpty(getAttachment().getLocationRef())
                    && !getMessage().getAttachmentList().contains(getAttachment());
            if (fetchWholeBody) {
                this.fetchWholeBody();
            }

            if (TextUtils2.isEmpty(getAttachment().getLocationRef())) {
                SendContext context = null;
                // A vice location value of -1 selects a callback-less MIME fetch whose returned
                // context is applied to the message, and success depends on a context coming back.
                // Any other value streams through a DownloadCallback and counts as success once
                // the call returns.
                if (-1 == getAttachment().getViceLocationValue()) {
                    context = fetchMimePart(null);
                    if (context != null) {
                        getMessage().applyMime(context);
                        result = true;
                    }
                } else {
                    fetchMimePart(new DownloadCallback());
                    result = true;
                }
            } else {
                // attachment with a location is loaded with chunk mode.
                downloadInChunks();
                result = true;
            }
        }
        return result;
    }

    private void fetchWholeBody() throws EasStatusException, StoreException, IOException {
        // Every server request is recorded with the worker, which throttles the account's EAS
        // commands.
        getAccount().getWorker().recordSendTime();
        SendContext context = ((EasClient)getTransport()).fetchBody(
                new FetchBodyParams(
                        getMessage().toRfcHeaders(),
                        getMailbox().toEntity(),
                        "2",
                        0));
        // Pairs the message's local attachment list with the fetched attachments by name.
        AttachmentFiles.matchAttachmentsByName(getMessage().getAttachmentList(), context.getAttachments());
    }

    /**
     * The callback may be null, as doDownload passes for the -1 vice location case.
     */
    private SendContext fetchMimePart(DownloadCallback callback)
            throws EasStatusException, StoreException, IOException {
        getAccount().getWorker().recordSendTime();
        return ((EasClient)getTransport()).fetchMimeBody(
                new FetchMimeBodyParams(
                        getMessage().toRfcHeaders(),
                        getMailbox().toEntity()),
                callback);
    }

    private void downloadInChunks() throws RetryException, EasStatusException, RequestTooLargeException,
            StoreException, IOException {
        SecurityPolicy policy = getAccount().getSecurityPolicy();
        // The one-byte probe is armed only when a security policy sets a maximum attachment size
        // other than -1.
        boolean needProbe = policy != null && policy.getMaxAttachmentSize() != -1;

        final EasClient client = (EasClient)getTransport();
        // The range starts from the attachment's location reference, total size and bytes
        // downloaded so far, and is mutated in place across iterations.
        final AttachmentRange range = new AttachmentRange(getAttachment().getLocationRef(),
                getAttachment().getSize(), getAttachment().getDownloadedSize());
        // Leaves only by the return once downloaded size reaches total size, or by a thrown
        // exception.
        while (true) {
            try {
                getAccount().getWorker().recordSendTime();
                client.fetchAttachment(range, listener);
            } catch (NotFoundStatus exception) {
                // send a one byte request once, then retry with a halved chunk
                if (needProbe) {
                    AttachmentRange probeRange = new AttachmentRange(
                            getAttachment().getLocationRef(),
                            1L, 0L);
                    getAccount().getWorker().recordSendTime();
                    client.fetchAttachment(probeRange, null);
                    needProbe = false;
                }
                // Each not-found result halves the range end: 2,000,000 becomes 1,000,000 and then
                // 500,000. Once the end is 512,000 or less, the next not-found result flags the
                // attachment and rethrows.
                if (range.getEnd() > 512000L) {
                    range.setEnd(range.getEnd() / 2L);
                } else {
                    getAttachment().addFlag(32);
                    throw exception;
                }
                continue;
            } catch (RetryException exception) {
                // A retry failure notifies the worker that the service is unavailable and, unlike
                // the other failures here, leaves the attachment's flags alone.
                getAccount().getWorker().onServiceUnavailable();
                throw exception;
            } catch (RequestTooLargeException exception) {
                getAttachment().addFlag(32);
                throw exception;
            } catch (FolderStatus exception) {
                getAttachment().addFlag(32);
                // Logs the account address with the attachment's total and downloaded sizes before
                // rethrowing.
                Logger2.logEvent(Logger2.LogEvent.UNKNOWN_COMMON_STATUS.name(),
                         "EmailAddress:%s, AttachmentSize:%d, LoadedSize:%d",
                        getAccount().getEmailAddress(), getAttachment().getSize(),
                        getAttachment().getDownloadedSize());
                throw exception;
            } catch (AvailabilityStatus exception) {
                getAttachment().addFlag(32);
                throw exception;
            } catch (ProvisionStatus exception) {
                getAttachment().addFlag(32);
                throw exception;
            }
            // After a successful fetch the loop continues while bytes remain, and the end is
            // clamped to the remainder. For example, size 1,000,000, downloaded 800,000 and end
            // 512,000 give an end of 200,000.
            if (getAttachment().getDownloadedSize() < getAttachment().getSize()) {
                range.setStart(getAttachment().getSize());
                range.setSize(getAttachment().getDownloadedSize());
                long lastRangeSize = getAttachment().getSize() - getAttachment().getDownloadedSize();
                if (lastRangeSize < range.getEnd()) {
                    range.setEnd(lastRangeSize);
                }
            } else {
                return;
            }
        }
    }
}
