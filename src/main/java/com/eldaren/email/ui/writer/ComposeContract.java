package com.eldaren.email.ui.writer;

import android.os.Bundle;

import com.eldaren.email.sync.address.Address;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.base.Binder2;
import com.eldaren.email.ui.base.Callback;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.writer.attachment.LocationProvider;
import com.eldaren.email.ui.writer.recipient.Recipient;

import java.util.List;

/**
 * Contract between the compose screen and the draft logic behind it. MessageCompose implements the
 * two as ComposePresenter and ComposeView.
 */
public interface ComposeContract {

    /**
     * Attachment problems reported to the user. The two size checks take a listener, because the
     * user's button choice decides what happens to that attachment.
     */
    interface AttachmentErrorListener {

        void onImageTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener);

        void onZipTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener);

        void onAttachmentNotFound();

        void onLowMemory();

        void onReadUriFailed();
    }

    /**
     * The UI side of compose: dialogs, recipient fields, attachment views and status indicators.
     * It is bound to a ComposeView through Binder2.
     */
    interface ComposePresenter extends Binder2<ComposeView>, AttachmentErrorListener {

        void showLoadingDialog();
        void hideLoadingDialog();
        void showSaveDialog();
        void showDiscardDialog();
        void showEmptySubjectPrompt();
        void showPartialErrorPrompt();

        List<String> getRecipientAddresses();

        void refreshSignature();
        void dismissDialog();
        void resetEditor();

        void addAttachmentView(Draft.Attachment attachment);
        void showLocationResult(LocationProvider.LocationResult result);
        void resolveTitleRes(AttachmentSource source);

        void bindDraft(ComposeDraft composeDraft);

        void setSignatureText(CharSequence text);
        /**
         * To, Cc, Bcc and From are filled from contact picker results (request codes 4 to 7).
         */
        void updateToRecipients(Address[] addresses);
        void removeAttachmentView(Draft.Attachment attachment);
        void updateDraft(ComposeDraft composeDraft);

        void setSubjectText(CharSequence text);
        void updateCcRecipients(Address[] addresses);
        void showSignatureStatus(ComposeDraft composeDraft);

        void updateBccRecipients(Address[] addresses);
        String getSubjectText();
        void showSmimeStatus(ComposeDraft composeDraft);

        void updateFromRecipients(Address[] addresses);
        void updateEncryption(ComposeDraft composeDraft);
        String getBodyText();

        void showEncryptedIndicator(ComposeDraft composeDraft);
        void updateSignatureView(ComposeDraft composeDraft);
        void updateAttachmentCount(ComposeDraft composeDraft);

        void updatePriorityView(ComposeDraft composeDraft);
        String getSignatureText();
        String getToText();
        void clearFocus();
    }

    /**
     * Passed to resolveTitleRes.
     */
    enum AttachmentSource {
        ATTACHMENT, SOURCE
    }

    /**
     * The draft side of compose. It holds account, recipients, flags and security settings, and it
     * saves or sends the draft.
     */
    interface ComposeView extends Callback {

        void setActivity(BaseActivity activity);
        void saveDraft(Runnable runnable);
        void setSubject(String subject);
        void setReadReceipt(boolean readReceipt);

        void setAccount(Folder account);
        Folder getAccount();
        int getComposeType();
        void setTo(String s);
        void setForwardFlag(boolean b);
        void clearDraftFlag();
        void setCc(String mCc);
        void setSecured(boolean secured);

        void updateSignature();
        void setSigned(boolean signed);
        ComposeDraft.SignatureStatus getDisplayMode();
        /**
         * Reports the certificate status for the given recipients.
         */
        ComposeDraft.RecipientCertStatus validateRecipients(List<Recipient> recipients);
        void saveState(Bundle outState);
        void onAttachmentAdded(Draft.Attachment attachment);

        boolean hasChanges();
        void saveDraftSilently();
        void sendDraft();
        void commitDraft();
        void sendMessage();
        void saveOnExit();
        void reloadView();
    }
}
