/*
 * Decides how much of a message to download and runs the matching fetch from the base class.
 * doAccountWork picks a BodyFetchMode through chooseFetchModeWith when the account has a download
 * size limit, and through chooseFetchMode otherwise. It runs the fetch for that mode, and
 * afterwards clears the pending flag on non-inline attachments outside search mailboxes. Both
 * choosers return NO_BODY for a message with neither a server id nor search info, or with all
 * attachments loaded. They differ in how the network type and the limit shape the rest of the
 * choice.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.exception.RetryException;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.StorageNotEnoughEvent;
import com.eldaren.email.sync.model.DownloadSizeLimit;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.SecurityPolicy;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;

import java.io.IOException;
import java.util.List;

public class EasFetchMessageJob extends EasBaseFetchJob {

    public EasFetchMessageJob(final MailMessage message) {
        super(message);
    }


    @Override
    protected boolean doAccountWork() throws RetryException, EasStatusException, StoreException, IOException {
        DownloadSizeLimit limit = getAccount().getSyncPolicy();
        // NOT_SET means no per-account limit, so the choice goes to chooseFetchMode, which reads
        // the auto-download settings.
        boolean useLimit = !DownloadSizeLimit.NOT_SET.equals(limit);
        boolean onWifi = PlatformServices.getInstance().isOnWifi();
        BodyFetchMode mode = useLimit ? chooseFetchModeWith(limit, onWifi) : chooseFetchMode();
        switch (mode) {
            case ENTIRE_MIME:
                // Low storage only posts an event; the MIME fetch still runs.
                if (!hasEnoughSpace()) {
                    EventManager.getInstance().postEvent(new StorageNotEnoughEvent());
                }
                if (!fetchMime()) {
                    return false;
                }
                break;
            case ENTIRE_BODY:
                if (!fetchEntireBody()) {
                    return false;
                }
                break;
            case PARTIAL_BODY:
                if (useLimit) {
                    // With a limit, the cap is 30720 for ALL, a case reached here only off Wi-Fi.
                    // On Wi-Fi it is the limit itself, and otherwise the smaller of the limit and
                    // 30720. For example, a limit of 102400 on mobile gives min(102400, 30720) =
                    // 30720.
                    int bodySize = DownloadSizeLimit.ALL.equals(limit) ?
                            30 * 1024
                            :
                            (onWifi ? limit.getSize() : Math.min(limit.getSize(), 30 * 1024));
                    if (!fetchBodyWithLimit(bodySize)) {
                        return false;
                    }
                } else {
                    // Without a limit, the partial fetch is the text preview capped at 500.
                    if (!fetchTextPreview()) {
                        return false;
                    }
                }
                break;
            case NO_BODY:
                break;
        }

        // Reached only after a successful fetch or NO_BODY; a fetch returning false exits earlier
        // and leaves the pending flags untouched.
        if (!getMailbox().isSearchMailbox()) {
            for (Attachment attachment : getMessage().getAttachmentList()) {
                if (!attachment.isInline()) {
                    attachment.setPendingFlag(false);
                }
            }
        }
        return true;
    }

    /**
     * A synced message gets ENTIRE_MIME only when three things hold. Auto-download must be on for
     * the current network, the policy must allow attachments, and the largest attachment must fit
     * the account maximum, where a negative maximum means no cap.
     */
    BodyFetchMode chooseFetchMode() {
        BodyFetchMode mode;
        if (TextUtils2.isEmpty(getMessage().getServerId()) && TextUtils2.isEmpty(getMessage().getProtocolSearchInfo())) {
            Logger2.info("EasFetchMessageJob", "the serverId or longId is empty when fetching message");
            mode = BodyFetchMode.NO_BODY;
        } else if (getMessage().hasAllAttachmentsLoaded()) {
            mode = BodyFetchMode.NO_BODY;
        } else if (getMessage().isSynced()) {
            SecurityPolicy policy = getAccount().getSecurityPolicy();
            mode = isFetchAllowedOnNetwork()
                    && (policy == null || !policy.isDontAllowAttachments())
                    && (getAccount().getMaxAttachmentSize() < 0 || getMaxPartSize() <= getAccount().getMaxAttachmentSize()) ?
                    BodyFetchMode.ENTIRE_MIME : BodyFetchMode.NO_BODY;
        } else if (!isFetchAllowedOnNetwork() || getMailbox().isSearchMailbox()) {
            // This branch runs when auto-download is off for the current network or the mailbox is
            // a search mailbox, and on Wi-Fi it always fetches the whole body.
            if (PlatformServices.getInstance().isOnWifi()) {
                mode = BodyFetchMode.ENTIRE_BODY;
            } else {
                Integer bodyTextSize = getMessage().getBodyOrNull() == null ? null : getMessage().getBodyOrNull().getTextSize();
                if (bodyTextSize == null) {
                    Logger2.error("EasFetchMessageJob", "the text size of the mail body does not exist");
                    // A missing text size counts as 0, so off Wi-Fi such a body is fetched whole.
                    bodyTextSize = 0;
                }
                if (bodyTextSize <= 1 * 1024) {
                    mode = BodyFetchMode.ENTIRE_BODY;
                } else {
                    int bodyFlag = getMessage().getFlagLoaded();
                    // Flag 1 leads to a partial fetch. Flag 2, which the truncated fetches set,
                    // fetches nothing more, and any other flag is logged and treated the same as
                    // 2.
                    switch (bodyFlag) {
                        case 1:
                            mode = BodyFetchMode.PARTIAL_BODY;
                            break;
                        case 2:
                            mode = BodyFetchMode.NO_BODY;
                            break;
                        default:
                            Logger2.error("EasFetchMessageJob", "the flag of the message body loaded is invalid, flag:" + bodyFlag);
                            mode = BodyFetchMode.NO_BODY;
                            break;
                    }
                }
            }
        } else {
            // With auto-download on, the whole body is fetched when there are no attachments or
            // any attachment is inline or not yet downloaded. Otherwise the estimate decides:
            // 60000 exceeds 51200 on a small-memory device and gives ENTIRE_BODY, while against
            // 524288 on a large-memory device it gives ENTIRE_MIME.
            mode = !areAllPartsDownloaded() ? BodyFetchMode.ENTIRE_BODY :
                    (getEstimatedSize() >
                            (PlatformServices.getInstance().hasLargeMemory() ? 524288
                                    : 51200
                            ) ?
                            BodyFetchMode.ENTIRE_BODY : BodyFetchMode.ENTIRE_MIME);
        }
        return mode;
    }

    /**
     * The first three checks match chooseFetchMode, but a synced message needs both the ALL limit
     * and Wi-Fi for ENTIRE_MIME. HEAD_ONLY never fetches a body.
     */
    BodyFetchMode chooseFetchModeWith(DownloadSizeLimit limit, boolean onWifi) {
        BodyFetchMode mode;
        if (TextUtils2.isEmpty(getMessage().getServerId()) && TextUtils2.isEmpty(getMessage().getProtocolSearchInfo())) {
            Logger2.info("EasFetchMessageJob", "the serverId or longId is empty when fetching message");
            mode = BodyFetchMode.NO_BODY;
        } else if (getMessage().hasAllAttachmentsLoaded()) {
            mode = BodyFetchMode.NO_BODY;
        } else if (getMessage().isSynced()) {
            SecurityPolicy policy = getAccount().getSecurityPolicy();
            mode = DownloadSizeLimit.ALL.equals(limit)
                    && onWifi
                    && (policy == null || !policy.isDontAllowAttachments())
                    && (getAccount().getMaxAttachmentSize() < 0 || getMaxPartSize() <= getAccount().getMaxAttachmentSize()) ?
                    BodyFetchMode.ENTIRE_MIME : BodyFetchMode.NO_BODY;
        } else if (DownloadSizeLimit.HEAD_ONLY.equals(limit)) {
            mode = BodyFetchMode.NO_BODY;
        } else {
            int effectiveLimit;
            if (DownloadSizeLimit.ALL.equals(limit)) {
                if (onWifi) {
                    // ALL on Wi-Fi returns at once, skipping the loaded-flag check below.
                    return BodyFetchMode.ENTIRE_BODY;
                } else {
                    effectiveLimit = 30 * 1024;
                }
            } else {
                effectiveLimit = limit.getSize();
                // Off Wi-Fi a limit is capped at 30720, so 51200 becomes 30720 while 10240 stays
                // 10240.
                effectiveLimit = onWifi || effectiveLimit <= 30 * 1024 ? effectiveLimit : 30 * 1024;
            }

            int bodyFlag = getMessage().getFlagLoaded();
            switch (bodyFlag) {
                case 1:
                    mode = BodyFetchMode.PARTIAL_BODY;
                    break;
                case 2: {
                    int lastLimit = getMessage().getLastTruncationSize();
                    // A message last fetched with a smaller limit is fetched again. For example, a
                    // last size of 10240 against an effective 30720 gives PARTIAL_BODY, while a
                    // negative last size, or one at or above the effective limit, gives NO_BODY.
                    mode = lastLimit >= 0 && lastLimit < effectiveLimit ? BodyFetchMode.PARTIAL_BODY : BodyFetchMode.NO_BODY;
                    break;
                }
                default:
                    Logger2.error("EasFetchMessageJob", "the flag of the message body loaded is invalid, flag:" + bodyFlag);
                    mode = BodyFetchMode.NO_BODY;
                    break;

            }
        }
        return mode;
    }

    private boolean isFetchAllowedOnNetwork() {
        // True when the auto-download setting for the current network type is on: the mobile
        // setting off Wi-Fi and the Wi-Fi setting on Wi-Fi.
        return (!PlatformServices.getInstance().isOnWifi() && PlatformServices.getInstance().getSettings().isAutoDownloadOnMobile()) ||
                (PlatformServices.getInstance().isOnWifi() && PlatformServices.getInstance().getSettings().isAutoDownloadOnWifi());
    }

    private boolean areAllPartsDownloaded() {
        List<Attachment> attachments = getMessage().getAttachmentList();
        // An empty list counts as not all downloaded, so chooseFetchMode fetches the body whole
        // rather than as MIME.
        if (attachments.size() == 0) {
            return false;
        }

        for (Attachment part : attachments) {
            if (part.isInline() || !part.isDownloaded()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives the size of the largest single attachment, or 0 when the message reports no
     * attachments. Both choosers compare it with the account maximum.
     */
    private long getMaxPartSize() {
        long size = 0;
        MailMessage message = getMessage();
        if (message.hasAttachments()) {
            List<Attachment> attachments = message.getAttachmentList();
            for (Attachment part : attachments) {
                size = part.getSize() > size ? part.getSize() : size;
            }
        }
        return size;
    }
}
