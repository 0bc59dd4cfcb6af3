/*
 * Starts sharing a mail message to Evernote. share checks the attachments first. If a non-inline
 * one is not loaded, or the non-inline attachments together exceed the size limit, a dialog offers
 * to share without them; otherwise they are included. shareViaEvernote then sends the message id
 * and attachment flag to the intent service when the Evernote app is installed. If it is not, an
 * SDK session is set up, and the service starts only after a default-notebook request succeeds;
 * when not logged in, or when authorization has expired, the share activity opens instead. The
 * dialogs need the context to be a FragmentActivity.
 */
package com.eldaren.email.ui.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.eldaren.himail.R;

import com.evernote.edam.type.Notebook;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.model.Attachment;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;

import java.util.Locale;

public class EvernoteShareController {
    /**
     * The session builder targets the production service.
     */
    private final com.evernote.client.android.EvernoteSession.EvernoteService environment = com.evernote.client.android.EvernoteSession.EvernoteService.PRODUCTION;
    private Context context;
    private MessageItem message;
    /**
     * The dialog currently shown, kept so that a second one is not opened while it is visible.
     */
    private InfoDialog dialog;

    public EvernoteShareController(Context context, MessageItem message) {
        this.context = context;
        this.message = message;
    }

    public void share() {
        // Only the positive button acts, and it shares without attachments; the negative button
        // and cancel do nothing here.
        final BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog bd, int whichButton) {
                if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                    shareViaEvernote(false);
                }
            }
         };

        // Inline parts are not checked; the first unloaded non-inline part stops the flow until
        // the user answers the dialog.
        for(EmailSummary summary : message.getAttachments()) {
            if (!summary.isLoaded() && !summary.isInline()) {
                showUnloadedAttachmentDialog(listener);
                return;
            }
        }

        // Sums the sizes of non-inline Attachment instances only. Parts of 6000000 and 5000000
        // give 11000000, which is over the limit, so the dialog is shown.
        int totalSize = 0;
        for(EmailSummary summary : message.getAttachments()) {
            totalSize += (summary instanceof Attachment) && !summary.isInline() ? summary.getSize() : 0;
        }

        if (totalSize > 10000000) {
            showSizeExceededDialog(listener);
            return;
        }

        shareViaEvernote(true);
    }

    private void shareViaEvernote(final boolean shareAttachment) {
        if (EvernoteSdkNoteBuilder.isEvernoteInstalled()) {
            AnalyticsTracker.trackEvent(context, "share_message", "share_message_evernote_via_intent");
            startShareServiceIntent(shareAttachment);
            return;
        }

        AnalyticsTracker.trackEvent(context, "share_message", "share_message_evernote_via_sdk");
        final com.evernote.client.android.EvernoteSession.Builder builder = new com.evernote.client.android.EvernoteSession.Builder(context).setEvernoteService(environment).setSupportAppLinkedNotebooks(true);
        // The session locale is set only on an exact match with simplified Chinese.
        if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE)) {
            builder.setLocale(Locale.SIMPLIFIED_CHINESE);
        }

        // asSingleton registers the session, so the getInstance calls below return it.
        builder.build("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET").asSingleton();

        if (com.evernote.client.android.EvernoteSession.getInstance().isLoggedIn()) {
            // The notebook result is not used; a successful request only confirms the session
            // works before the service is started.
            com.evernote.client.android.EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient().getDefaultNotebookAsync(new com.evernote.client.android.asyncclient.EvernoteCallback<Notebook>() {
                @Override
                public void onSuccess(Notebook result) {
                    startShareService(shareAttachment);
                }

                @Override
                public void onException(Exception exception) {
                    // Only an expired authorization falls back to the share activity; any other
                    // failure ends the flow with no further action.
                    if (exception instanceof com.evernote.edam.error.EDAMUserException) {
                        com.evernote.edam.error.EDAMErrorCode errorCode = ((com.evernote.edam.error.EDAMUserException) exception).getErrorCode();
                        if (errorCode.equals(com.evernote.edam.error.EDAMErrorCode.AUTH_EXPIRED)) {
                            Logger2.logException(Logger2.LogCategory.SHARE, exception);
                            startShareActivity(shareAttachment);
                        }
                    }
                }
            });
        } else {
            startShareActivity(shareAttachment);
        }
    }

    /**
     * Hands the message id and the attachment flag to the share activity.
     */
    private void startShareActivity(boolean shareAttachment) {
        Intent shareNoteIntent = new Intent(context, ShareEvernoteActivity.class);
        shareNoteIntent.putExtra("message_id", message.getId());
        shareNoteIntent.putExtra("share_attachment", shareAttachment);
        context.startActivity(shareNoteIntent);
    }

    /**
     * Both service starters send the same two extras to the same intent service.
     */
    private void startShareService(boolean shareAttachment) {
        Intent shareNoteIntent = new Intent(context, ShareEvernoteIntentService.class);
        shareNoteIntent.putExtra("message_id", message.getId());
        shareNoteIntent.putExtra("share_attachment", shareAttachment);
        context.startService(shareNoteIntent);
    }


    private void startShareServiceIntent(boolean shareAttachment) {
        Intent shareNoteIntent = new Intent(context, ShareEvernoteIntentService.class);
        shareNoteIntent.putExtra("message_id", message.getId());
        shareNoteIntent.putExtra("share_attachment", shareAttachment);

        context.startService(shareNoteIntent);
    }


    private void showUnloadedAttachmentDialog(BaseDialog.DialogClickListener listener) {
        // A new dialog is built only when none is showing; the cast needs the context to be a
        // FragmentActivity.
        if(dialog == null || !dialog.isShowingDialog()) {
            dialog = (InfoDialog) new InfoDialog().setTitleRes(R.string.share_eml_attachment_unloaded)
                    .setPositiveButton(R.string.share_eml_without_attachment, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener);
            dialog.showInActivity((FragmentActivity) context);
        }
    }

    private void showSizeExceededDialog(BaseDialog.DialogClickListener listener) {
        if(dialog == null || !dialog.isShowingDialog()) {
            dialog = (InfoDialog) new InfoDialog().setTitleRes(R.string.share_dialog_attachments_size_exceed)
                    .setPositiveButton(R.string.dialog_positive_label, listener)
                    .setNegativeButton(R.string.dialog_negative_label, listener)
                    .setCancelListener(listener);
            dialog.showInActivity((FragmentActivity) context);
        }
    }
}
