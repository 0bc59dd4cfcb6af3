/*
 * Shared base for the EAS jobs that download a message body. Subclasses call one of the three
 * fetch methods, which differ only in the arguments given to FetchBodiesParams. Each passes the
 * returned EmailBean to applyFetchedBody, which writes the content and attachments into the job's
 * Message. A MIME result replaces the attachments and content outright, while a body result
 * updates the body metadata and merges attachments by file name.
 */
package com.eldaren.email.job.eas;

import com.eldaren.email.SmimeAttachmentParser;
import android.text.TextUtils;
import com.eldaren.email.api.job.Job.Priority;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.api.model.ModelConstants;
import com.eldaren.email.exchange.eas.JadeEasClient;
import com.eldaren.email.exchange.eas.itemoperations.FetchBodyCommand;
import com.eldaren.email.job.MessageJob;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.model.Message;
import com.eldaren.email.platform.environment.Configurations;
import com.eldaren.email.protocol.CancelException;
import com.eldaren.email.protocol.data.AttachmentData;
import com.eldaren.email.protocol.data.EmailBean;
import com.eldaren.email.utils.DataToMetaUtils;
import com.eldaren.email.utils.model.AccountUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

abstract class EasFetchJob extends MessageJob {
    private final static String TAG = EasFetchJob.class.getSimpleName();

    EasFetchJob(Message message) {
        super(message);
    }

    @Override
    public boolean shouldRun() {
        // Runs only when the account is not enforcing and its provision status is 0. Within that,
        // UI or higher priority passes; lower priorities also need the account unthrottled, a
        // network, and auto-fetch enabled in the sync options.
        return !getAccount().isEnforcing() &&
                getAccount().getProvisionStatus() == 0 && (getPriority().getValue() >= Priority.UI.getValue() ||
                !AccountUtil.isThrottled(getAccount()) && Configurations.getInstance().isNetworkAvailable()
                        && getAccount().getHostAuthInfo().getSyncOptions().isAutoFetchEnabled());
    }

    protected boolean fetchFullBody() throws CancelException, IOException {
        EmailBean result = ((JadeEasClient)getClient()).fetchBody(
                new FetchBodyCommand.FetchBodiesParams(getMessage().toMessageData(),
                        getMailbox().toData(), "4"));
        // The result is applied before the null test; applyFetchedBody ignores null, so a missing
        // result only makes this return false.
        applyFetchedBody(result, true);
        return result != null;
    }

    protected boolean fetchBody() throws CancelException, IOException {
        EmailBean result = ((JadeEasClient)getClient()).fetchBody(
                new FetchBodyCommand.FetchBodiesParams(getMessage().toMessageData(),
                        getMailbox().toData(), "2"));
        applyFetchedBody(result, false);
        return result != null;
    }

    protected boolean fetchPartialBody() throws CancelException, IOException {
        EmailBean result = ((JadeEasClient)getClient()).fetchBody(
                new FetchBodyCommand.FetchBodiesParams(getMessage().toMessageData(),
                        getMailbox().toData(), "1", 500));
        applyFetchedBody(result, false);
        return result != null;
    }

    protected void applyFetchedBody(EmailBean emailBean, boolean isMime) {
        if (emailBean == null) {
            return;
        }

        if (isMime) {
            // A MIME fetch rebuilds the attachment list, so every existing attachment is deleted
            // first.
            for (IAttachment attachment : getMessage().getAttachments()) {
                attachment.delete();
            }
            // A null S/MIME flag from the server counts as 0 before collectFlags fills the two
            // lists that are passed to applyUpdate.
            Integer flag = ModelConstants.firstNonNull(
                    emailBean.getMessage().getSmimeFlags(), 0);
            ArrayList<Integer> tmpFlags = new ArrayList<>();
            ArrayList<Integer> newFlags = new ArrayList<>();
            SmimeAttachmentParser.collectFlags(flag, newFlags, tmpFlags, getMessage());
            getMessage().applyUpdate(
                    emailBean.getMessage().getContent(),
                    emailBean.getMessage().getContentType(),
                    emailBean.getMessage().getSmimeContent(),
                    emailBean.getMessage().getSmimeContentType(),
                    newFlags,
                    tmpFlags);
            getMessage().ensureBridge();
            getMessage().updateFromBean(emailBean);
        } else {
            // This is only a warning; the body metadata below is replaced even when the fetched
            // HTML is empty.
            if (!TextUtils.isEmpty(getMessage().resolveBody().getText())
                    && TextUtils.isEmpty(emailBean.getBody().getHtml())) {
                LogUtils.warn(LogCategory.EAS, "empty html while txt is not empty");
            }
            getMessage().updateBodyMeta(DataToMetaUtils.toBodyMeta(emailBean.getBody()));

            // Attachments are merged by lowercased file name. Every name is counted first, then
            // content-ID attachments with a unique name are refreshed, and finally content-ID
            // names that occur more than once are replaced by name.
            ArrayList<AttachmentData> withContentIdAttachments = new ArrayList<>();
            HashMap<String, Integer> statisticsMap = new HashMap<>();
            HashSet<String> duplicatedNames = new HashSet<>();
            for (AttachmentData attachmentBean : emailBean.getAttachments()) {
                String name = attachmentBean.getFileName().toLowerCase();
                if (!TextUtils.isEmpty(attachmentBean.getContentId())){
                    withContentIdAttachments.add(attachmentBean);
                }
                if (statisticsMap.get(name) != null) {
                    statisticsMap.put(name, statisticsMap.get(name) + 1);
                } else {
                    statisticsMap.put(name, 1);
                }
            }
            // Example: fetched "a.png" with a content ID, "A.PNG" without one, and "b.png" with
            // one give counts a.png=2 and b.png=1. b.png is refreshed and a.png goes into
            // duplicatedNames. Attachments with no content ID and a unique name are not touched.
            for (AttachmentData attachmentBean : withContentIdAttachments) {
                String name = attachmentBean.getFileName().toLowerCase();
                if (statisticsMap.get(name) > 1) {
                    duplicatedNames.add(name);
                    continue;
                }
                getMessage().refreshAttachment(Attachment.fromData(attachmentBean));
            }
            // Existing attachments with a duplicated name are removed, then every fetched
            // attachment with that name is added, including ones without a content ID, so both
            // "a.png" and "A.PNG" are added in the example.
            getMessage().removeAttachmentsByName(duplicatedNames);
            for (AttachmentData attachmentBean : emailBean.getAttachments()) {
                if (duplicatedNames.contains(attachmentBean.getFileName().toLowerCase())) {
                    getMessage().addAttachment(Attachment.fromData(attachmentBean));
                }
            }
        }
        // Both the MIME path and the body path end by setting status 1048576. The loaded flag
        // replaces the message flags only when the server sent one.
        getMessage().setStatus(1048576);
        Integer flags = emailBean.getMessage().getLoadedFlag();
        if (flags != null) {
            getMessage().setFlags(flags);
        }
    }
}
