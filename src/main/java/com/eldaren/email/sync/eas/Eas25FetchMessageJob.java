/*
 * Fetches a message body for an EAS account job. getFetchType chooses whole MIME, a truncated
 * body, or no fetch, using the message's ids and load flags, task priority, platform capabilities,
 * security policy and attachment sizes. doAccountWork acts on that choice. Full-MIME fetches
 * report through a listener that passes progress on only when the percentage rises. An
 * AvailabilityStatus error clears the mailbox's sync-running flag and is thrown again.
 */
package com.eldaren.email.sync.eas;

import com.eldaren.email.exception.RetryException;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.event.EventManager;
import com.eldaren.email.event.StorageNotEnoughEvent;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.model.SecurityPolicy;
import com.eldaren.email.platform.service.PlatformServices;
import com.eldaren.email.eas.status.AvailabilityStatus;
import com.eldaren.email.eas.status.EasStatusException;
import com.eldaren.email.send.StoreException;
import com.eldaren.email.contact.ProgressListener;

import java.io.IOException;

public class Eas25FetchMessageJob extends EasBaseFetchJob {

    /**
     * When the total is zero or less, the estimated size is used instead, and the percentage is
     * capped at 100. For example, total 2000 and current 500 give 25, which is passed on only if
     * above the last value sent. If the total is still 0, the percentage stays 100, so only the
     * first such call is passed on.
     */
    private ProgressListener progressListener = new ProgressListener() {
        private int lastPercent = 0;
        @Override
        public void onProgress(long totalCount, long currentValue) {
            int percent = 100;
            if(totalCount <= 0){
                totalCount = getEstimatedSize();
            }
            if(0L != totalCount){
                percent = Math.min(100, (int)(currentValue * 100 / totalCount));
            }
            if(lastPercent < percent){
                lastPercent = percent;
                updateProgress(totalCount, currentValue);
            }
        }
    };

    public Eas25FetchMessageJob(MailMessage mailMessage) {
        super(mailMessage);
    }

    @Override
    protected boolean doAccountWork() throws RetryException, EasStatusException, StoreException, IOException {
        try{
            switch (getFetchType()) {
                case ENTIRE_MIME:
                    // Low storage only posts an event; the full fetch goes ahead anyway.
                    if(!hasEnoughSpace()){
                        EventManager.getInstance().postEvent(new StorageNotEnoughEvent());
                    }
                    return fetchMessage(progressListener);
                case PARTIAL_BODY:
                    return fetchTruncated();
                // NO_BODY falls through to return true, so the job ends without fetching anything.
                case NO_BODY:
            }
            return true;
        } catch (AvailabilityStatus e) {
            Logger2.debug("Eas25FetchMessageJob", "fetch message fail, the server id is invalid: " + getMessage().getServerId());
            getMailbox().setSyncRunning(false);
            throw e;
        }
    }

    BodyFetchMode getFetchType() {
        // Order of checks: no server id and no protocol search info gives NO_BODY, a fully loaded
        // message gives NO_BODY, and UI priority gives ENTIRE_MIME.
        if(TextUtils2.isEmpty(getMessage().getServerId())
                && TextUtils2.isEmpty(getMessage().getProtocolSearchInfo())){
            Logger2.warn("Eas25FetchMessageJob", "the serverId or longId is empty when fetching message");
            return BodyFetchMode.NO_BODY;
        }

        if(hasAllBodies()){
            return BodyFetchMode.NO_BODY;
        }

        // A request the user is waiting for takes the whole MIME at once.
        if(isUiPriority()){
            return BodyFetchMode.ENTIRE_MIME;
        }
        SecurityPolicy policy2 = getAccount().getSecurityPolicy();
        if(getMessage().isSynced()){
            // For a synced message, ENTIRE_MIME needs three things: the capability check passes,
            // no policy forbids attachments, and the largest attachment fits the account limit (a
            // negative limit means no limit). For example, limit 5000000 and largest 3000000 give
            // ENTIRE_MIME; otherwise the result is NO_BODY.
            return isWifiOrMobileAllowed() && (policy2 == null || !policy2.isDontAllowAttachments())
                    && (getAccount().getMaxAttachmentSize() < 0 || getMaxBodySize() <= getAccount().getMaxAttachmentSize()) ?
                    BodyFetchMode.ENTIRE_MIME : BodyFetchMode.NO_BODY;
        }else{
            // For an unsynced message outside a search mailbox, with the capability check passing:
            // ENTIRE_MIME if all attachments are downloaded and none is inline, else PARTIAL_BODY
            // when flagLoaded is 1, else NO_BODY. Otherwise: ENTIRE_MIME for a message with no
            // attachments on the new platform, else the same flagLoaded rule.
            return isWifiOrMobileAllowed() && !getMailbox().isSearchMailbox() ?
                    allBodiesDownloaded() ? BodyFetchMode.ENTIRE_MIME : 1 ==getMessage().getFlagLoaded() ? BodyFetchMode.PARTIAL_BODY : BodyFetchMode.NO_BODY
                    : (getMessage().getAttachmentList().isEmpty() && PlatformServices.getInstance().isNewPlatform()) ?
                    BodyFetchMode.ENTIRE_MIME : 1 == getMessage().getFlagLoaded() ? BodyFetchMode.PARTIAL_BODY : BodyFetchMode.NO_BODY;
        }
    }

    /**
     * True only for a loaded message whose attachments are all downloaded. A loaded message with
     * no attachments also returns true.
     */
    private boolean hasAllBodies() {
        if(getMessage().isLoaded()){
            for(Attachment body : getMessage().getAttachmentList()){
                if(!body.isDownloaded()){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean allBodiesDownloaded() {
        for(Attachment body : getMessage().getAttachmentList()){
            // An inline attachment counts as not downloaded here. An empty attachment list returns
            // true.
            if(body.isInline() || !body.isDownloaded()){
                return false;
            }
        }
        return true;
    }

    private boolean isWifiOrMobileAllowed(){
        // The new platform is checked with canSyncCalendarV2, the other platform with
        // canSyncCalendar.
        return (!PlatformServices.getInstance().isNewPlatform()
                            && PlatformServices.getInstance().getCapabilities().canSyncCalendar())
                                    ||(PlatformServices.getInstance().isNewPlatform()
                                        && PlatformServices.getInstance().getCapabilities().canSyncCalendarV2());
    }

    /**
     * Size of the largest attachment, or 0 when the message has none.
     */
    private long getMaxBodySize() {
        MailMessage message = getMessage();
        long maxSize = 0;
        if(message.hasAttachments()){
            for(Attachment body : message.getAttachmentList()){
                maxSize = body.getSize() > maxSize ? body.getSize() : maxSize;
            }
        }
        return maxSize;
    }

}
