/*
 * Declares the contract between the parts of the compose screen: a listener for attachment errors,
 * a presenter type that is bound to a ComposeView through Binder2 and also receives those errors,
 * the source tag for attachment errors, and the view type. Going by the declared signatures,
 * ComposePresenter carries the display-side operations (progress and saving indicators, recipient
 * fields, signature and quoted text, S/MIME status and change notifications that take a
 * ComposeDraft). ComposeView carries draft operations such as loading, saving, committing and
 * sending.
 */
package com.eldaren.email.ui.writer;

import android.os.Bundle;

import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.writer.attachment.LocationProvider;
import com.eldaren.email.ui.writer.recipient.Recipient;

import java.util.List;

public interface ComposeContract {

    /**
     * Implemented by AttachmentErrorDialogs, which shows one dialog per callback; the two size
     * callbacks hand over the offending attachment plus a listener that receives the user's button
     * or cancel choice, while the other three only inform.
     */
    interface AttachmentErrorListener {

        void onImageTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener);

        void onZipTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener);

        void onAttachmentNotFound();

        void onLowMemory();

        void onReadUriFailed();
    }

    /**
     * Extending AttachmentErrorListener lets the same object that is bound to the view also report
     * attachment errors, so no separate listener has to be wired in.
     */
    interface ComposePresenter extends Binder2<ComposeView>, AttachmentErrorListener {

        void showLoading();
        void dismissLoading();
        void showSaving();
        void showDiscardDialog();
        void showEmptySubjectPrompt();
        void showPartialErrorPrompt();

        List<String> getRecipientAddresses();

        void refreshSignature();
        void hideSaving();
        void reloadContent();

        void onAttachmentInserted(Draft.Attachment attachment);
        /**
         * MessageCompose passes a LocationChecker result to a method of this name on the bound
         * view once an asynchronous location lookup finishes.
         */
        void showLocationResult(LocationProvider.LocationResult result);
        void showAttachmentError(AttachmentSource source);

        void showDraft(ComposeDraft composeDraft);

        void setSignatureText(CharSequence text);
        /**
         * Methods with the update*Recipients names receive the EmailAddress arrays that
         * MessageCompose reads from contact picker results, one method each for the To, Cc, Bcc
         * and From fields.
         */
        void updateToRecipients(EmailAddress[] addresses);
        void onAttachmentRemoved(Draft.Attachment attachment);
        void onDraftChanged(ComposeDraft composeDraft);

        void setQuotedText(CharSequence text);
        void updateCcRecipients(EmailAddress[] addresses);
        void onSignatureChanged(ComposeDraft composeDraft);

        void updateBccRecipients(EmailAddress[] addresses);
        String getSubject();
        void showSmimeStatus(ComposeDraft composeDraft);

        void updateFromRecipients(EmailAddress[] addresses);
        void onEncryptionChanged(ComposeDraft composeDraft);
        String getSignatureHtml();

        void showEncryptedIndicator(ComposeDraft composeDraft);
        void updateSignatureView(ComposeDraft composeDraft);
        void updateAttachmentCount(ComposeDraft composeDraft);

        void onEditorModeChanged(ComposeDraft composeDraft);
        String getPlainText();
        String getTo();
        void clearFocus();

        void showAccountSignature(CharSequence text);
        void onAccountChanged();
        void onQuotedChanged(ComposeDraft composeDraft);
        void onComposeFlagsChanged(ComposeDraft composeDraft);
        String getBodyHtml();
        void onCommitted(ComposeDraft composeDraft);
        void onDraftSaved(ComposeDraft composeDraft);
        void onSent();
        void showDraftLoading();
        void hideProgress();
        void showSaveError();
    }

    /**
     * Passed to showAttachmentError.
     */
    enum AttachmentSource {
        ATTACHMENT, SOURCE
    }

    interface ComposeView extends Callback {

        void loadDraft(BaseActivity activity);
        void saveDraft(Runnable runnable);
        void setTo(String to);
        void setEncrypted(boolean encrypted);

        void setAccount(Folder account);
        Folder getAccount();
        int getComposeType();
        void setCc(String cc);
        void setQuoted(boolean quoted);
        void clearSigned();
        void setBcc(String bcc);
        void setSigningEnabled(boolean enabled);

        void updateQuotedText();
        void setEncryptionEnabled(boolean enabled);
        ComposeDraft.SignatureStatus getDisplayMode();
        /**
         * Checks a whole recipient list and returns a single ComposeDraft.RecipientCertStatus for
         * it, not one status per recipient.
         */
        ComposeDraft.RecipientCertStatus validateRecipients(List<Recipient> recipients);
        void onSaveInstanceState(Bundle outState);
        void onAttachmentAdded(Draft.Attachment attachment);

        boolean hasChanges();
        void saveDraftSilently();
        void sendDraft();
        void commitDraft();
        void sendMessage();
        void saveOnExit();
        void onAccountChanged();
    }
}
