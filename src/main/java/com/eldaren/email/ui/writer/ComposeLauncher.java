/*
 * Starts the compose activity, MessageCompose, for each way of composing: a new mail, reopening a
 * draft, reply, forward, sending attachments, feedback and mailto links. Each entry point builds
 * its Intent with createComposeIntent, which stores the breadcrumb track, the sender id and the
 * ComposeArgs type, draft id and source id as extras; it then adds the extras its own case needs
 * and hands the Intent to launch. launch asks an Activity for a result under requestCode and
 * otherwise starts the activity plainly. isSourceValid is a separate check that logs or shows a
 * toast when a reply or forward source cannot be used.
 */
package com.eldaren.email.ui.writer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.eldaren.himail.R;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.d.sort.MailUtils;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.helper.ToastManager;

import java.util.ArrayList;
import java.util.List;

public class ComposeLauncher {

    /**
     * Request code passed to startActivityForResult when the caller is an Activity.
     */
    public static int requestCode = 1369;

    public static void startComposeForAccount(Context context, long senderId, String activityTrack) {
        final Intent intent = createComposeIntent(context, activityTrack, senderId, ComposeArgs.createNew(1));
        launch(context, intent);
    }

    /**
     * Type 2 reopens the stored message sourceId, with -1 as the sender id.
     */
    public static void startComposeForMessage(Context context, long sourceId) {
        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, -1, ComposeArgs.createFromDraft(2, sourceId));
        launch(context, intent);
    }

    /**
     * Builds the same intent as startComposeForMessage.
     */
    public static void startComposeForNotification(Context context, long sourceId) {
        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, -1, ComposeArgs.createFromDraft(2, sourceId));
        launch(context, intent);
    }

    /**
     * Builds the intent without launching it and tags it with the notification type; the activity
     * track is a fixed string rather than a breadcrumb.
     */
    public static Intent createNotificationIntent(Context context, long sourceId, String notificationType) {
        final Intent intent = createComposeIntent(context, "-{N}", -1, ComposeArgs.createFromDraft(2, sourceId));
        intent.putExtra("EXTRA_NOTIFICATION_TYPE", notificationType);
        return intent;
    }

    /**
     * all selects type 4 over 3; draftId is passed as createComposeIntent's senderId argument, so
     * it lands in extra_senderId.
     */
    public static void startReplyMessage(Context context, final MessageItem message
            , boolean all, long draftId) {
        final ComposeArgs args = all ? ComposeArgs.createFromSource(4, message.getId2().longValue())
                : ComposeArgs.createFromSource(3, message.getId2().longValue());
        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, draftId, args);
        launch(context, intent);
    }

    /**
     * all selects type 6 over 5; draftId is passed in the senderId slot, as in startReplyMessage.
     */
    public static void startForwardMessage(Context context, final MessageItem
            message, boolean all, long draftId) {
        final ComposeArgs args = all ? ComposeArgs.createFromSource(6, message.getId2().longValue())
                : ComposeArgs.createFromSource(5, message.getId2().longValue());
        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, draftId, args);
        launch(context, intent);
    }

    /**
     * The first attachment supplies the subject and, when it has a message, the id that goes into
     * extra_senderId; an empty list leaves -1 and a null subject.
     */
    public static void startSendAttachments(Context context, List<EmailSummary> attachments) {
        int len = attachments.size();
        long senderId = -1;
        String attachmentSubject = null;
        if (len > 0) {
            EmailSummary attachment = attachments.get(0);
            if (attachment.getMessage() != null) {
                senderId = attachment.getMessage().getId2();
            }
            attachmentSubject = attachment.getSubject();
        }

        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, senderId, ComposeArgs.createNew(8));
        intent.putExtra(Intent.EXTRA_SUBJECT, attachmentSubject);
        putAttachments(intent, attachments);

        launch(context, intent);
    }

    /**
     * Attachments whose message item is encrypted are passed as URIs, with null URIs dropped, and
     * the rest as ids. If any id was collected only the id array is put, converted to long[] by
     * ArrayUtils.toPrimitive; otherwise the URI array is put, possibly empty. Example: one
     * encrypted and one plain attachment put extra_attachmentIds with one id.
     */
    private static void putAttachments(Intent intent, List<EmailSummary> attachments) {
        List<Long> cachedAttachmentIds = new ArrayList<>();
        List<String> cachedAttachmentUris = new ArrayList<>();
        for (EmailSummary attachment : attachments) {
            if(isCachedAttachment(attachment)) {
                Uri attachmentUri = AttachmentUris.getAttachmentUri(attachment);
                if(attachmentUri != null) {
                    cachedAttachmentUris.add(attachmentUri.toString());
                }
            } else {
                cachedAttachmentIds.add(attachment.getId2());
            }
        }

        if (cachedAttachmentIds.size() != 0) {
            intent.putExtra("extra_attachmentIds",
                    org.apache.commons.lang3.ArrayUtils.toPrimitive(cachedAttachmentIds.toArray(new Long[0])));
        } else {
            intent.putExtra("extra_attachment_uris", cachedAttachmentUris.toArray(new String[0]));
        }
    }

    private static boolean isCachedAttachment(EmailSummary attachment) {
        return attachment.getMessageItem() != null && attachment.getMessageItem().isEncrypted();
    }

    /**
     * The body holds a signature formatted with the device model and OS release, the subject
     * carries the app version name, and the single recipient comes from a string resource.
     */
    public static void startFeedback(Context context, long senderId) {
        final String activityTrack = Breadcrumb.forContext(context);
        Intent intent = createComposeIntent(context, activityTrack, senderId, ComposeArgs.createNew(9));
        final String signature = context.getString(R.string.message_compose_feedback_signature
                , Build.MODEL, Build.VERSION.RELEASE);
        intent.putExtra("extra_body_content", signature);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string
                .message_compose_feedback_subject, AppRuntime.getPackageInfo().versionName));
        String[] recipientsArray = new String[1];
        recipientsArray[0] = context.getString(R.string.message_compose_feedback_address);
        intent.putExtra(Intent.EXTRA_EMAIL, recipientsArray);

        launch(context, intent);
    }

    /**
     * Adds the same feedback extras as startFeedback plus the screenshot id. The sender is the
     * first message's folder id, or -1 with no messages or no folder, and EXTRA_MESSAGE_IDS is put
     * only for a non-empty list.
     */
    public static void startFeedbackWithMessages(Context context, int screenshotId, List<MessageItem>
            messageItems) {
        long senderId = -1;
        long[] messageId = null;
        if(messageItems != null && messageItems.size() > 0) {
            Folder account = messageItems.get(0).getFolder();
            senderId = account == null? -1 : account.getId2();
            messageId = new long[messageItems.size()];
            for (int i = 0; i < messageId.length; i ++) {
                messageId[i] = messageItems.get(i).getId2();
            }
        }

        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, senderId, ComposeArgs.createNew(10));
        final String signature = context.getString(R.string.message_compose_feedback_signature
                , Build.MODEL, Build.VERSION.RELEASE);
        intent.putExtra("extra_body_content", signature);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string
                .message_compose_feedback_subject, AppRuntime.getPackageInfo().versionName));
        String[] recipientsArray = new String[1];
        recipientsArray[0] = context.getString(R.string.message_compose_feedback_address);
        intent.putExtra(Intent.EXTRA_EMAIL, recipientsArray);
        if(messageId != null) {
            intent.putExtra("EXTRA_MESSAGE_IDS", messageId);
        }
        intent.putExtra("EXTRA_SCREENSHOT_ID", screenshotId);

        launch(context, intent);
    }

    /**
     * Returns without launching on empty input or any scheme other than mailto; the check ignores
     * case, so a link starting with MAILTO: passes. The raw link becomes the intent data.
     */
    public static void startMailtoCompose(Context context, String mailto, long accountId) {
        if(TextUtils.isEmpty(mailto)) {
            return;
        }
        // a link without a scheme has a null scheme
        String scheme = Uri.parse(mailto).getScheme();
        if(scheme == null || !"mailto".equals(scheme.toLowerCase())) {
            return;
        }

        final String activityTrack = Breadcrumb.forContext(context);
        final Intent intent = createComposeIntent(context, activityTrack, accountId, ComposeArgs.createNew(0));
        intent.setData(Uri.parse(mailto));
        launch(context, intent);
    }

    /**
     * Extras every compose intent carries; ComposeArgs supplies the type, draft id and source id.
     */
    static Intent createComposeIntent(Context context
            , String activityTrack, long senderId, ComposeArgs args) {
        Intent intent = new Intent(context, MessageCompose.class);
        intent.putExtra("activityTrack", activityTrack);
        intent.putExtra("extra_senderId", senderId);
        intent.putExtra("extra_composeType", args.type);
        intent.putExtra("extra_draftId", args.draftId);
        intent.putExtra("extra_sourceMsgId", args.sourceId);
        return intent;
    }

    /**
     * Only an Activity can receive a result, so other contexts use startActivity.
     */
    static void launch(Context context, Intent intent) {
        if(context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns false and logs when the source is null; returns false and shows a toast naming the
     * reply or forward action and the source account's address when MailUtils.needsReconcile is
     * false; returns true otherwise.
     */
    public static boolean isSourceValid(Context context, MessageItem sourceMessage, boolean toForward) {
        if(sourceMessage == null) {
            Logger2.error(Logger2.LogCategory.READER, "Cannot find the source message to forward");
            return false;
        } else if (!MailUtils.needsReconcile(sourceMessage)) {
            String string = context.getString(R.string.message_compose_invalid_source,
                    toForward? context.getString(R.string.forward_action) : context.getString(R.string
                            .reply_action), sourceMessage.getAccount().getEmailAddress());
            ToastManager.showWithIcon(R.drawable.message_list_item_send, string);
            Logger2.debug(Logger2.LogCategory.READER, string);
            return false;
        }
        return true;
    }

}
