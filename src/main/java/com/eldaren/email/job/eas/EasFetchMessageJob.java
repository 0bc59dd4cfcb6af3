/*
 * Fetches a message's body at one of four depths: full MIME, full body, partial body, or nothing.
 * getFetchMode picks the depth from the message state, mailbox type, roaming, VPN and user
 * preferences. performMessageWork then runs the matching inherited fetch and afterwards clears
 * download requests on the attachments.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.CancelException;

import java.io.IOException;

class EasFetchMessageJob extends EasFetchJob {
    private final static String TAG = EasFetchMessageJob.class.getSimpleName();

    EasFetchMessageJob(Message message) {
        super(message);
    }

    @Override
    protected boolean performMessageWork() throws CancelException, IOException {
        // NO_BODY has no case of its own, so it falls to the attachment step and counts as a
        // success.
        switch (getFetchMode()) {
            case ENTIRE_MIME:
                // A failed fetch returns before the attachment step, so download requests stay as
                // they were.
                if (!fetchFullBody()) {
                    return false;
                }
                break;
            case ENTIRE_BODY:
                if (!fetchBody()) {
                    return false;
                }
                break;
            case PARTIAL_BODY:
                if (!fetchPartialBody()) {
                    return false;
                }
                break;
            default:
        }

        // Outside mailboxes of type 8, each attachment that is not read-only has its download
        // request cleared.
        if (8 != getMailbox().getType()) {
            for (Attachment attachment : getMessage().getAttachments()) {
                if (!attachment.isReadOnly()) {
                    attachment.setDownloadRequested(false);
                }
            }
        }

        return true;
    }

    FetchMode getFetchMode() {
        FetchMode mode;
        // The tests run in order and the first match wins. An empty getSubject2 or a deleted
        // message gets no body, and flag 8192 allows only MIME or nothing.
        if (TextUtils.isEmpty(getMessage().getSubject2())) {
            LogUtils.debug(TAG, "the serverId is empty when fetching message");
            mode = FetchMode.NO_BODY;
        } else if (getMessage().isDeleted2()) {
            mode = FetchMode.NO_BODY;
        } else if (getMessage().hasFlag(8192)) {
            mode = shouldFetchEntireMime() ? FetchMode.ENTIRE_MIME : FetchMode.NO_BODY;
        } else if (shouldFetchEntireMime() && 8 != getMailbox().getType()) {
            if (allAttachmentsSmall()) {
                int sizeLimitBytes = Configurations.getInstance().isVpnActive() ?
                        524288 : 51200;
                if (estimateMessageSize() > sizeLimitBytes) {
                    mode = FetchMode.ENTIRE_BODY;
                } else {
                    mode = FetchMode.ENTIRE_MIME;
                }
            } else {
                mode = FetchMode.ENTIRE_BODY;
            }
        } else if (Configurations.getInstance().isRoaming()) {
            mode = FetchMode.ENTIRE_BODY;
        } else {
            // A missing text size counts as 0, so such a message gets the full body.
            Integer size = getMessage().resolveBody().getTextSize();
            if (size == null) {
                LogUtils.warn(TAG, "the text size of the mail body does not exist");
                size = 0;
            }

            if (size <= 1024) {
                mode = FetchMode.ENTIRE_BODY;
            } else {
                // Bodies over 1024 depend on the message type: type 1 gets a partial body, type 2
                // gets none, and any other value is logged and gets none.
                int flag = getMessage().getMessageType();
                switch (flag) {
                    case 1:
                        mode = FetchMode.PARTIAL_BODY;
                        break;
                    case 2:
                        mode = FetchMode.NO_BODY;
                        break;
                    default:
                        LogUtils.warn(TAG, "the flag of the message body loaded is invalid, flag:" +
                                flag);
                        mode = FetchMode.NO_BODY;
                }
            }
        }

        return mode;
    }

    private boolean shouldFetchEntireMime() {
        // && binds before ||, so the roaming state picks the preference: the MIME preference when
        // not roaming, and the roaming MIME preference when roaming.
        return !Configurations.getInstance().isRoaming() &&
                Configurations.getInstance().getPreferences().isMimeFetchEnabled() ||
                Configurations.getInstance().isRoaming() &&
                        Configurations.getInstance().getPreferences().isMimeFetchWhenRoamingEnabled();
    }

    private boolean allAttachmentsSmall() {
        // Stays true for a message with no attachments; one read-only or non-small attachment
        // makes it false.
        boolean result = true;
        for (Attachment attachment : getMessage().getAttachments()) {
            if (!attachment.isReadOnly() && attachment.isSmall()) {
                continue;
            }
            result = false;
            break;
        }
        return result;
    }

    private int estimateMessageSize() {
        Message message = getMessage();
        int size = 0;
        for (Attachment attachment : message.getAttachments()) {
            size += attachment.getSize();
        }

        if (null != message.resolveBody().getTextSize()) {
            // The body text size is weighted 30 times. One 20000-byte attachment with text size
            // 1000 gives 50000, within 51200, so MIME is chosen. Text size 1100 gives 53000, so
            // the full body is fetched instead.
            size += 30 * message.resolveBody().getTextSize();
        }

        return size;
    }

    enum FetchMode {
        ENTIRE_MIME,
        ENTIRE_BODY,
        PARTIAL_BODY,
        NO_BODY
    }
}
