/*
 * Downloads one attachment's content over EAS after checking its state in order. An attachment
 * with no owner message fails, a read-only one succeeds without a request, and one with an empty
 * display name is logged and fails. Otherwise the display name, size and getLastModified value go
 * into the fetch, and progress goes through the inherited progressCallback.
 */
package com.eldaren.email.job.eas;

import android.text.TextUtils;
import com.eldaren.email.api.exception.RequestExceedLimitException;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.commandstatus.CommandStatusException;
import com.eldaren.email.exchange.eas.getattachment.ContentTypeCallBack;
import com.eldaren.email.exchange.eas.itemoperations.FetchAttachmentCommand;
import com.eldaren.email.job.AbsLoadAttachmentJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.EventCategory;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.protocol.CancelException;

import java.io.IOException;

public class EasLoadAttachmentJob extends AbsLoadAttachmentJob {
    private final static String TAG = EasLoadAttachmentJob.class.getSimpleName();

    /**
     * A single callback instance with no overridden methods, passed to every fetch this job makes.
     */
    private ContentTypeCallBack contentTypeCallBack = new ContentTypeCallBack(){
    };
    
    public EasLoadAttachmentJob(Attachment attachment) {
        super(attachment);
    }

    @Override
    protected boolean loadAttachmentContent() throws RequestExceedLimitException,
            CommandStatusException, CancelException, IOException {
        if (null == getAttachment2().getOwnerMessage()) {
            LogUtils.debug(TAG, "attachment has no message, maybe it has been deleted from message. " +
                    "so stop to download it.");
            return false;
        }

        if (getAttachment2().isReadOnly()) {
            // A read-only attachment counts as loaded without contacting the server.
            return true;
        }

        if (TextUtils.isEmpty(getAttachment2().getDisplayName())) {
            // The event records the attachment's fields and its owner mailbox's path, then the job
            // fails without fetching.
            LogUtils.logEvent(EventCategory.ATTACHMENT_LOCATION_IS_EMPTY.name(), "Attachment: loadedSize:%d, size:%d, " +
                    "contentUri:%s, flags:%d, mimeType:%s, smimeType:%s, mailbox:%s",
                    getAttachment2().getLastModified(), getAttachment2().getSize(),
                    getAttachment2().getLocation(), getAttachment2().getFlags(),
                    getAttachment2().getFileName(), getAttachment2().getSmimeKey(),
                    getAttachment2().getOwnerMailbox().getFolderPath());
            return false;
        }

        JadeEasClient jadeEasClient = ((JadeEasClient) getClient());
        try {
            // The display name checked above is the first field of FetchAttachmentParams.
            jadeEasClient.fetchAttachment(new FetchAttachmentCommand.FetchAttachmentParams(
                    getAttachment2().getDisplayName(), getAttachment2().getSize(),
                    getAttachment2().getLastModified()), progressCallback,
                    contentTypeCallBack);
        } catch (RequestExceedLimitException e){
            // The account's worker is told about the limit before the exception propagates, as in
            // EasFetchBodyJob.
            getAccount().getWorker().onRequestExceedLimit();
            throw e;
        }
        return true;
    }
}
