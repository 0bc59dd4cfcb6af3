/*
 * Shows one compose draft and passes the user's edits to a ComposeContract.ComposeView presenter,
 * which calls back through the methods this fragment implements. onCreateView wires the sender
 * line, three recipient rows, subject, body and the two attachment lists; onActivityCreated then
 * gets the presenter from the host and calls loadDraft and onConfirm, and showDraft fills every
 * view from the draft it is given. Two flags keep the directions apart: binding mutes the
 * recipient and quote listeners while the code fills those views itself, and closed stops onPause
 * and onDestroy from saving or cleaning up a draft that was already sent, saved or discarded. A
 * send runs through checkAndSend, the certificate prompt, the empty-subject prompt and send in
 * that order, and ends in commitDraft or, when scheduled, in saveDraft followed by the host's
 * timer.
 */
package com.eldaren.email.ui.writer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.protocol.mail.Address;
import com.eldaren.email.d.protocol.ServerConfig;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.ui.dialog.ProgressDialog;
import com.eldaren.email.ui.signature.SelectSignatureActivity;
import com.eldaren.email.ui.writer.attachment.AttachmentGridAdapter;
import com.eldaren.email.ui.writer.attachment.LocationAdapter;
import com.eldaren.email.ui.writer.attachment.LocationProvider;
import com.eldaren.email.ui.writer.editor.BodyEditor;
import com.eldaren.email.ui.writer.editor.ComposeBodyEditor;
import com.eldaren.email.ui.writer.editor.SubjectEditor;
import com.eldaren.email.ui.writer.recipient.Recipient;
import com.eldaren.email.ui.writer.view.AudioAttachmentView;
import com.eldaren.email.ui.writer.view.PickupAddressView;
import com.eldaren.email.ui.writer.view.PickupToView;
import com.eldaren.email.widget.attachment.ImageAttachmentActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View side of compose: sender, recipient rows, subject, body with signature and the attachment
 * lists. Edits go to the ComposeView presenter that the host creates; the presenter reports back
 * through the ComposeContract.ComposePresenter methods below.
 */
public class MessageComposeFragment extends BaseFragment<MessageComposeFragment.ComposePresenter> implements ComposeContract.ComposePresenter {
    // Read by BaseActivity from the compose result, to offer an unsend hint for the sent message.
    public static final String EXTRA_SHOW_UNSEND_TOAST = "show_toast_for_possible_unsend";
    /**
     * onCommitted stores the committed draft's message id under this key, next to the toast flag,
     * in the result intent.
     */
    public static final String EXTRA_UNSEND_MESSAGE_ID = "unsend_message_id";

    /**
     * One validator instance, shared through the static field by the editors of all three
     * recipient rows of every instance of this fragment.
     */
    private static EmailAddressValidator addressValidator = new EmailAddressValidator();

    /**
     * Null until onActivityCreated asks the host for it or setPresenter hands it in;
     * onOptionsItemSelected, bindRecipientRow's listener, onPause, onSaveInstanceState and
     * onDestroy check for null, while most presenter callbacks assume it is set.
     */
    private ComposeContract.ComposeView presenter;
    /**
     * The last draft passed to showDraft or onDraftChanged; null before the first showDraft, which
     * is why the quote listener, removeAttachment, the body image lookup and several refresh
     * methods check it first.
     */
    private ComposeDraft draft;

    private TextView fromText;
    private PickupToView toView;
    private PickupAddressView ccView;
    private PickupAddressView bccView;
    private SubjectEditor subjectEditor;
    /**
     * Model behind the body view; it holds the body HTML and plain text, the signature and the ids
     * of inline images, and the presenter reads them through getBodyHtml, getPlainText and
     * getSignatureHtml.
     */
    private ComposeBodyEditor bodyModel;
    private CheckBox quoteCheck;
    private TextView quotedText;
    private RecyclerView attachmentList;
    private RecyclerView audioList;
    /**
     * Lists non-inline, non-audio parts; audio parts go to audioAdapter and inline parts to
     * neither, both in showDraft and in onAttachmentInserted.
     */
    private AttachmentGridAdapter attachmentAdapter;
    private LocationAdapter audioAdapter;
    /**
     * At most one progress dialog is shown; the field is null whenever none is showing, and
     * showProgress and dismissProgress keep that rule.
     */
    private ProgressDialog progressDialog;
    private AttachmentErrorDialogs errorDialogs;

    // True while showDraft fills the recipient rows, so their change listeners do not write back.
    private boolean binding;
    // Set by "@" in the body: the next To pick is also inserted as a link at the cursor.
    private boolean mentionPending;
    // Set once the draft is sent, discarded, saved on purpose or handed to the timer, so closing
    // does not clean it up again.
    private boolean closed;
    // Whether the pending send goes to the timer instead of the outbox.
    private boolean pendingSchedule;

    /**
     * setHasOptionsMenu(true) makes the framework call onCreateOptionsMenu, onPrepareOptionsMenu
     * and onOptionsItemSelected on this fragment.
     */
    public MessageComposeFragment() {
        className = "MCF";
        setHasOptionsMenu(true);
    }

    /**
     * Implemented by MessageCompose: it builds the presenter and runs the actions that need the
     * activity (pickers, dialogs, permissions).
     */
    public interface ComposePresenter {
        /**
         * May return null; onActivityCreated then marks the screen closed and asks the host to
         * finish instead of loading a draft.
         */
        ComposeContract.ComposeView createPresenter(ComposeContract.ComposePresenter view, Bundle savedInstanceState);

        void onFinishRequested();

        /**
         * 4, 5, 6 pick To, Cc, Bcc contacts, 7 the sender.
         */
        void onContactsRequested(int requestCode);

        // opens the attachment dialog
        void onSendRequested();

        // inserts the current location
        void onDiscardRequested();

        // records a voice attachment
        void onSaveRequested();

        void onSecurityRequested();

        void onTimerRequested();

        void onImportanceRequested();

        void onSensitivityRequested();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each view and listener is set up once here; anything that needs the draft waits until
        // showDraft, because no presenter exists yet.
        View root = inflater.inflate(R.layout.fragment_writer, container, false);

        fromText = (TextView) ViewUtils.findChildView(root, R.id.account_name_text);
        fromText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the sender line opens the picker with code 7; a matching pick reaches
                // updateFromRecipients.
                host.onContactsRequested(7);
            }
        });

        toView = (PickupToView) ViewUtils.findChildView(root, R.id.msg_to);
        ccView = (PickupAddressView) ViewUtils.findChildView(root, R.id.cc_address_view);
        bccView = (PickupAddressView) ViewUtils.findChildView(root, R.id.bcc_address_view);
        // To, Cc and Bcc use codes 4, 5 and 6; the "@" mention in BodyListener reuses 4 so its
        // pick lands in the To row.
        bindRecipientRow(toView, 4);
        bindRecipientRow(ccView, 5);
        bindRecipientRow(bccView, 6);
        toView.setIndicatorOnclickListener(new PickupToView.OnIndicatorClickListener() {
            @Override
            public void onIndicatorClick(ComposeDraft.RecipientCertStatus state) {
                // The indicator passes its current certificate state; onEncryptionIndicatorClicked
                // decides from that state what the tap does.
                onEncryptionIndicatorClicked(state);
            }
        });

        subjectEditor = (SubjectEditor) ViewUtils.findChildView(root, R.id.msg_subject);
        subjectEditor.setDelegate(new SubjectEditor.SubjectEditorDelegate() {
            @Override
            public void onImportanceClicked() {
                host.onImportanceRequested();
            }

            @Override
            public ComposeDraft.SignatureStatus getSignState() {
                // The signing state is read from the presenter on each request rather than cached,
                // so the subject row follows changes made elsewhere.
                return presenter.getDisplayMode();
            }

            @Override
            public void onSignErrorChangeSettings() {
                host.onSecurityRequested();
            }

            @Override
            public void setSignEnabled(boolean enabled) {
                presenter.setSigningEnabled(enabled);
            }
        });

        // BodyListener answers inline image lookups and "@" mentions for the model, and
        // SignatureListener takes the signature's focus and click events from the view.
        bodyModel = new ComposeBodyEditor(new BodyListener());
        BodyEditor bodyEditor = (BodyEditor) ViewUtils.findChildView(root, R.id.msg_body_text);
        bodyEditor.setEditModel(bodyModel);
        bodyEditor.setDelegate(new SignatureListener());

        quotedText = (TextView) ViewUtils.findChildView(root, R.id.msg_detail);
        quoteCheck = (CheckBox) ViewUtils.findChildView(root, R.id.msg_include_quote);
        quoteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only user changes go to the presenter; onQuotedChanged sets it back quietly.
                if (!binding && draft != null && draft.isQuoted() != isChecked) {
                    AnalyticsTracker.trackEvent(activity, "writer_ops", "include_quoted_text");
                    presenter.setQuoted(isChecked);
                }
            }
        });

        // The add-attachment icon calls host.onSendRequested; the send itself comes only from the
        // menu through checkAndSend.
        ViewUtils.findChildView(root, R.id.iv_add_attachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onSendRequested();
            }
        });
        // runGuarded runs its task at once on the calling thread; a delete goes through
        // removeAttachment and a save opens the chooser for a one-item list.
        attachmentAdapter = new AttachmentGridAdapter(activity, new ImageAttachmentActions.ImageActionListener() {
            @Override
            public void runGuarded(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void onDeleteAttachment(EmailSummary mail) {
                removeAttachment(mail);
            }

            @Override
            public void onSaveAttachment(EmailSummary mail) {
                AttachmentUtils.saveAttachmentsWithChooser(activity, Collections.singletonList(mail));
            }
        });
        attachmentList = (RecyclerView) ViewUtils.findChildView(root, R.id.msg_attachment_grid);
        attachmentList.setAdapter(attachmentAdapter);

        // Deleting an audio row goes through the same removeAttachment path as the grid, using the
        // part held by the view.
        audioAdapter = new LocationAdapter(activity, new AudioAttachmentView.OnAudioDeleteListener() {
            @Override
            public void onAudioDelete(AudioAttachmentView view) {
                removeAttachment(view.getAttachment());
            }
        });
        audioList = (RecyclerView) ViewUtils.findChildView(root, R.id.msg_pending_grid);
        // The audio rows are laid out as a vertical list.
        audioList.setLayoutManager(new LinearLayoutManager(activity));
        audioList.setAdapter(audioAdapter);

        // Created with the activity, so the attachment error callbacks can show their dialogs
        // later.
        errorDialogs = new AttachmentErrorDialogs(activity);
        return root;
    }

    /**
     * The add button opens the contact picker for the row; edits go to the presenter, which
     * names its recipient setters one row up: setSubject takes To, setTo Cc and setCc Bcc.
     */
    private void bindRecipientRow(final PickupAddressView row, final int requestCode) {
        // A tap on the row opens the contact picker with that row's request code; picked addresses
        // come back through updateToRecipients, updateCcRecipients or updateBccRecipients.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onContactsRequested(requestCode);
            }
        });
        row.getEditor().setValidator(addressValidator);
        // The suggestion dropdown is anchored to the row by its id, so it opens below the whole
        // row.
        row.getEditor().setDropdownAnchor(row.getId());
        row.getEditor().addAddressesListener(new com.eldaren.email.ui.writer.recipient.RecipientEditor.AddressesListener() {
            @Override
            public void onAddressesChanged(String addresses) {
                // Edits are dropped while showDraft or onQuotedChanged fill views, which would
                // otherwise write the loaded values straight back, and before a presenter exists.
                if (binding || presenter == null) {
                    return;
                }
                // The row is recognised by identity against the three fields, so this method must
                // run after toView and ccView are assigned; any other row counts as Bcc.
                if (row == toView) {
                    presenter.setTo(addresses);
                } else if (row == ccView) {
                    presenter.setCc(addresses);
                } else {
                    presenter.setBcc(addresses);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The lifecycle runs onCreateView first, so every view the presenter callbacks touch
        // already exists here.
        super.onActivityCreated(savedInstanceState);
        // MessageCompose finishes at once when there is no sender; no draft is built then.
        if (activity.isFinishing()) {
            return;
        }
        // A presenter handed in earlier through setPresenter is kept, and createPresenter is not
        // called a second time.
        if (presenter == null) {
            presenter = host.createPresenter(this, savedInstanceState);
        }
        if (presenter == null) {
            // closed is set before finishing so onPause and onDestroy skip their draft handling,
            // which has no presenter to use.
            closed = true;
            host.onFinishRequested();
        } else {
            // loadDraft runs before onConfirm; reloadContent later calls onConfirm alone to show
            // the draft again.
            presenter.loadDraft(activity);
            // New messages are not shown by loadDraft; onConfirm makes the presenter call showDraft.
            presenter.onConfirm();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is inflated only when the activity has an action bar; without one no items are
        // added.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            inflater.inflate(R.menu.writer_menu, menu);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem sensitivity = menu.findItem(R.id.menu_sensitivity);
        // findItem returns null when the menu was not inflated, and draft is null before
        // showDraft, so both are checked.
        if (sensitivity != null && draft != null) {
            // Checked for any sensitivity other than normal (0).
            sensitivity.setChecked(draft.getComposeFlags() != 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without a presenter every item is ignored, including Up, since send and sensitivity
        // depend on it.
        if (presenter == null) {
            return false;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.onBackPressed();
                return true;
            case R.id.menu_send:
                AnalyticsTracker.trackEvent(activity, "writer_ops", "click_send");
                // false is an immediate send and true a scheduled one; checkAndSend keeps the flag
                // for the later send step.
                checkAndSend(false);
                return true;
            case R.id.menu_schedule:
                AnalyticsTracker.trackEvent(activity, "writer_ops", "click_schedule");
                checkAndSend(true);
                return true;
            case R.id.menu_sensitivity:
                host.onSensitivityRequested();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // MessageCompose asks for these on behalf of this fragment; a grant repeats the action.
        Runnable retry = null;
        // Either location permission code retries host.onDiscardRequested, the audio code retries
        // host.onSaveRequested, and any other code leaves retry null, so nothing happens.
        if (requestCode == Permissions.PermissionType.ACCESS_COARSE_LOCATION.getCode()
                || requestCode == Permissions.PermissionType.ACCESS_FINE_LOCATION.getCode()) {
            retry = new Runnable() {
                @Override
                public void run() {
                    host.onDiscardRequested();
                }
            };
        } else if (requestCode == Permissions.PermissionType.RECORD_AUDIO.getCode()) {
            retry = new Runnable() {
                @Override
                public void run() {
                    host.onSaveRequested();
                }
            };
        }
        if (retry != null && host != null) {
            // retry is the action for a grant; null is passed for the other case.
            Permissions.handleGrantResults(permissions, grantResults, retry, null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen keeps the edits in the stored draft.
        if (presenter != null && !closed && !isHostFinishing() && presenter.hasChanges()) {
            presenter.saveDraftSilently();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (presenter != null) {
            // The presenter writes its own state into the bundle; createPresenter receives that
            // bundle when the screen is rebuilt.
            presenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Closing without changes removes a draft this screen stored, unless it is kept.
            if (!closed && isHostFinishing()) {
                presenter.saveOnExit();
            }
            presenter.onCancel();
        }
    }

    /**
     * Asked by MessageCompose on back: true when the draft has unsaved changes.
     */
    public boolean hasPendingWork() {
        // False before a presenter exists, so the host treats an unloaded screen as having no
        // changes.
        return presenter != null && presenter.hasChanges();
    }

    @Override
    public boolean handleBackPressed() {
        // Always returns true: back never closes the screen directly, and the save or discard
        // choice is shown even when nothing changed.
        super.handleBackPressed();
        showDiscardDialog();
        return true;
    }

    private void checkAndSend(final boolean scheduled) {
        // clearEditor runs on all three rows before their addresses are read for the checks below.
        toView.clearEditor();
        ccView.clearEditor();
        bccView.clearEditor();
        // One invalid address in any row stops the send with a single toast; nothing is saved or
        // sent.
        if (!Address.isAllValid(toView.getEditor().getAddresses(), true) || !Address.isAllValid(ccView.getEditor().getAddresses(), true)
                || !Address.isAllValid(bccView.getEditor().getAddresses(), true)) {
            ToastManager.show(R.string.toast_recipient_error);
            return;
        }
        // A send needs at least one recipient across To, Cc and Bcc together.
        if (getRecipientAddresses().isEmpty()) {
            ToastManager.show(R.string.toast_recipient_empty);
            return;
        }
        // Stored in a field because the send may resume later from a dialog button, through
        // showPartialErrorPrompt and showEmptySubjectPrompt, when this argument is gone.
        pendingSchedule = scheduled;
        // The four certificate states listed ask the user first; any other state goes straight on
        // to the subject check.
        switch (presenter.validateRecipients(getRecipients())) {
            case NO_RECIPIENT_HAS_CERTIFICATE:
            case PARTIAL_ERROR:
            case FETCHING:
            case ERROR:
                showPartialErrorPrompt();
                break;
            default:
                checkSubjectAndSend();
                break;
        }
    }

    private void checkSubjectAndSend() {
        // The subject is trimmed first, so a subject of only spaces also asks for confirmation.
        if (TextUtils.isEmpty(getSubject().trim())) {
            showEmptySubjectPrompt();
        } else {
            send();
        }
    }

    private void send() {
        // Hides the keyboard and drops focus before the draft is committed or saved.
        clearFocus();
        if (pendingSchedule) {
            // The timer needs the stored draft; its result finishes MessageCompose.
            presenter.saveDraft(new Runnable() {
                @Override
                public void run() {
                    if (host != null) {
                        // closed keeps onDestroy from running saveOnExit on a draft the timer now
                        // owns.
                        closed = true;
                        host.onTimerRequested();
                    }
                }
            });
        } else {
            // An immediate send commits the draft; onCommitted then sets the result and closes the
            // screen.
            presenter.commitDraft();
        }
    }

    private void onEncryptionIndicatorClicked(ComposeDraft.RecipientCertStatus state) {
        // A null state is ignored.
        if (state == null) {
            return;
        }
        // Tapping turns encryption on when CLOSED and off when OPENED; ERROR opens the security
        // settings, the two partial states only show a toast, and other states do nothing.
        switch (state) {
            case CLOSED:
                presenter.setEncryptionEnabled(true);
                break;
            case OPENED:
                presenter.setEncryptionEnabled(false);
                break;
            case ERROR:
                host.onSecurityRequested();
                break;
            case NO_RECIPIENT_HAS_CERTIFICATE:
            case PARTIAL_ERROR:
                ToastManager.show(R.string.smime_confirm_contact_security);
                break;
            default:
                break;
        }
    }

    private List<Recipient> getRecipients() {
        // Recipients are collected in To, Cc, Bcc order; an address present in two rows appears
        // twice.
        List<Recipient> recipients = new ArrayList<>();
        recipients.addAll(toView.getEditor().getRecipientInfoList());
        recipients.addAll(ccView.getEditor().getRecipientInfoList());
        recipients.addAll(bccView.getEditor().getRecipientInfoList());
        return recipients;
    }

    /**
     * Finds the draft attachment whose part is this exact object (identity, not equals) and passes
     * it to the presenter; null input, no draft or no match do nothing.
     */
    private void removeAttachment(EmailSummary part) {
        if (draft == null || part == null) {
            return;
        }
        for (Draft.Attachment attachment : draft.getAttachments()) {
            if (attachment.getPart() == part) {
                // The presenter's onAttachmentAdded removes it and reports onAttachmentRemoved.
                presenter.onAttachmentAdded(attachment);
                return;
            }
        }
    }

    /**
     * A case-sensitive prefix test: "audio/mpeg" counts as audio, "image/png" does not, and a null
     * type is never audio.
     */
    private static boolean isAudio(EmailSummary part) {
        String mimeType = part.getMimeType();
        return mimeType != null && mimeType.startsWith("audio/");
    }

    private void showProgress() {
        // A second show while one dialog is up does nothing, so overlapping shows share one dialog
        // and the first dismiss of any kind removes it; nothing is shown when the fragment is not
        // alive.
        if (progressDialog == null && isAlive()) {
            progressDialog = new ProgressDialog();
            progressDialog.showInActivity(activity);
        }
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void finishCompose() {
        // closed is set even when no host is attached, so the lifecycle hooks still skip the
        // draft.
        closed = true;
        if (host != null) {
            host.onFinishRequested();
        }
    }

    @Override
    public void setPresenter(ComposeContract.ComposeView presenter) {
        // The presenter can register itself here; onActivityCreated then leaves createPresenter
        // uncalled.
        this.presenter = presenter;
    }

    @Override
    public void onImageTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener) {
        // With no live screen the listener gets BUTTON_NEGATIVE at once, with a null dialog.
        if (isAlive()) {
            errorDialogs.onImageTooLarge(attachment, listener);
        } else {
            // The loader waits for an answer; without a screen the attachment is declined.
            listener.onButtonClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onZipTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener) {
        if (isAlive()) {
            errorDialogs.onZipTooLarge(attachment, listener);
        } else {
            // The loader waits for an answer; without a screen the attachment is declined.
            listener.onButtonClick(null, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onAttachmentNotFound() {
        // The error is dropped when the fragment is not alive; no fallback is needed because
        // nothing waits for an answer.
        if (isAlive()) {
            errorDialogs.onAttachmentNotFound();
        }
    }

    @Override
    public void onLowMemory() {
        // The framework also calls onLowMemory when the system runs low, so the same dialog can
        // appear without any attachment action.
        super.onLowMemory();
        if (isAlive()) {
            errorDialogs.onLowMemory();
        }
    }

    @Override
    public void onReadUriFailed() {
        if (isAlive()) {
            errorDialogs.onReadUriFailed();
        }
    }

    @Override
    public void showLoading() {
        // Loading, saving and draft loading all use the single progress dialog, so any hide call
        // closes it.
        showProgress();
    }

    @Override
    public void dismissLoading() {
        dismissProgress();
    }

    @Override
    public void showSaving() {
        showProgress();
    }

    @Override
    public void hideSaving() {
        dismissProgress();
    }

    @Override
    public void showDraftLoading() {
        showProgress();
    }

    @Override
    public void hideProgress() {
        dismissProgress();
    }

    @Override
    public void showDiscardDialog() {
        clearFocus();
        // Action 1 saves and closes, action 2 closes without saving, and the negative button only
        // closes the dialog, leaving the screen open.
        new ListDialog().addAction(1, R.string.save_as_draft_action, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                AnalyticsTracker.trackEvent(activity, "writer_quit", "save_draft");
                // sendDraft and finishCompose run only in the save callback, after the save has
                // finished.
                presenter.saveDraft(new Runnable() {
                    @Override
                    public void run() {
                        // The saved draft is synced to the server's drafts folder.
                        presenter.sendDraft();
                        finishCompose();
                    }
                });
            }
        }).addAction(2, R.string.discard_message_action, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                AnalyticsTracker.trackEvent(activity, "writer_quit", "discard_draft");
                // Closes; a new message's stored draft is deleted, an opened draft stays as stored.
                presenter.saveOnExit();
                finishCompose();
            }
        }).setNegativeButton(R.string.dialog_negative_label, null).showInActivity(activity);
    }

    @Override
    public void showEmptySubjectPrompt() {
        // Send anyway goes straight to send; cancel moves focus to the subject so it can be typed.
        new InfoDialog().setTitleRes(R.string.empty_subject_confirm_tips)
                .setPositiveButton(R.string.send_anyway, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        send();
                    }
                })
                .setNegativeButton(R.string.dialog_negative_label, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        subjectEditor.requestFocus();
                    }
                }).showInActivity(activity);
    }

    @Override
    public void showPartialErrorPrompt() {
        // Send anyway continues with the subject check, so an empty subject can still bring up its
        // own prompt afterwards.
        new InfoDialog().setTitleRes(R.string.smime_confirm_contact_security)
                .setPositiveButton(R.string.send_anyway, new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int which) {
                        checkSubjectAndSend();
                    }
                })
                .setNegativeButton(R.string.dialog_negative_label, null).showInActivity(activity);
    }

    @Override
    public List<String> getRecipientAddresses() {
        // Only the address strings, in the To, Cc, Bcc order of getRecipients; the presenter uses
        // the list through the interface and checkAndSend tests it for empty.
        List<String> addresses = new ArrayList<>();
        for (Recipient recipient : getRecipients()) {
            addresses.add(recipient.getAddress());
        }
        return addresses;
    }

    /**
     * Puts the sender account's own signature back under the body.
     */
    @Override
    public void refreshSignature() {
        // Does nothing before a draft is shown, since the account comes from the draft.
        if (draft != null) {
            bodyModel.setSignatureHtml(AccountHelper.getSignature(draft.getAccount(), true));
        }
    }

    @Override
    public void reloadContent() {
        // The presenter answers onConfirm with showDraft.
        presenter.onConfirm();
    }

    @Override
    public void onAttachmentInserted(Draft.Attachment attachment) {
        // Inline parts are left out of both lists; an audio part goes to the audio list and any
        // other part to the grid.
        EmailSummary part = attachment.getPart();
        if (!part.isInline()) {
            if (isAudio(part)) {
                audioAdapter.addAttachment(part);
            } else {
                attachmentAdapter.addAttachment(part);
            }
        }
        // List visibility is refreshed only once a draft exists.
        if (draft != null) {
            updateAttachmentCount(draft);
        }
    }

    @Override
    public void onAttachmentRemoved(Draft.Attachment attachment) {
        // The part is removed from both adapters, since it may be in either.
        attachmentAdapter.deleteAttachment(attachment.getPart());
        audioAdapter.deleteAttachment(attachment.getPart());
        if (draft != null) {
            updateAttachmentCount(draft);
        }
    }

    @Override
    public void showLocationResult(LocationProvider.LocationResult result) {
        // The body model inserts the location result into the body.
        bodyModel.insertLocation(result);
    }

    @Override
    public void showAttachmentError(ComposeContract.AttachmentSource source) {
        // The sender cannot change while an attachment or the source message is still loading.
        ToastManager.show(source == ComposeContract.AttachmentSource.ATTACHMENT
                ? R.string.message_compose_account_attachment_pending
                : R.string.message_compose_account_source_pending);
    }

    @Override
    public void showDraft(ComposeDraft composeDraft) {
        // The draft is stored before filling, so listeners and lookups that run meanwhile already
        // see it.
        draft = composeDraft;
        binding = true;
        // try/finally resets binding even if filling throws; otherwise every later edit would be
        // dropped by the listeners.
        try {
            // Recipients already in a row are skipped by addRecipient.
            for (ServerConfig address : new ArrayList<>(composeDraft.getTo())) {
                toView.addRecipient(address);
            }
            for (ServerConfig address : new ArrayList<>(composeDraft.getCc())) {
                ccView.addRecipient(address);
            }
            for (ServerConfig address : new ArrayList<>(composeDraft.getBcc())) {
                bccView.addRecipient(address);
            }
            subjectEditor.update(composeDraft.getSubject(), composeDraft.getEditorMode(), presenter.getDisplayMode());
            bodyModel.loadDraft(composeDraft);

            List<EmailSummary> files = new ArrayList<>();
            List<EmailSummary> audios = new ArrayList<>();
            // Example: a non-inline "audio/amr" part goes to audios, a non-inline "image/png" to
            // files, and an inline image to neither list.
            for (Draft.Attachment attachment : composeDraft.getAttachments()) {
                EmailSummary part = attachment.getPart();
                if (!part.isInline()) {
                    (isAudio(part) ? audios : files).add(part);
                }
            }
            attachmentAdapter.setAttachments(files);
            audioAdapter.setAttachments(audios);
        } finally {
            binding = false;
        }
        // These run after binding is reset; onQuotedChanged sets the flag itself around the
        // checkbox.
        onAccountChanged();
        onQuotedChanged(composeDraft);
        updateAttachmentCount(composeDraft);
        showSmimeStatus(composeDraft);
        // Rebuilding the menu lets onPrepareOptionsMenu tick the sensitivity item from the new
        // draft.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * The chosen signature replaces the one under the body; null removes it.
     */
    @Override
    public void setSignatureText(CharSequence text) {
        bodyModel.setSignature(text);
    }

    @Override
    public void showAccountSignature(CharSequence text) {
        // The presenter passes the new account's signature here when the sender changes.
        bodyModel.setSignature(text);
    }

    @Override
    public void updateToRecipients(EmailAddress[] addresses) {
        // The picked addresses always join the To row; only a pick started by "@" also puts them
        // in the body.
        toView.getEditor().addRecipients(addresses);
        if (mentionPending) {
            // The flag is cleared on the first To pick after "@", and every address in that pick
            // is inserted; two contacts picked together give two links.
            mentionPending = false;
            for (EmailAddress address : addresses) {
                bodyModel.insertAddress(address, true);
            }
        }
    }

    @Override
    public void updateCcRecipients(EmailAddress[] addresses) {
        ccView.getEditor().addRecipients(addresses);
    }

    @Override
    public void updateBccRecipients(EmailAddress[] addresses) {
        bccView.getEditor().addRecipients(addresses);
    }

    /**
     * The sender picked from contacts must be one of the selectable accounts; another address is
     * ignored.
     */
    @Override
    public void updateFromRecipients(EmailAddress[] addresses) {
        // An empty pick is ignored, and only the first address of a larger pick is used.
        if (addresses.length == 0) {
            return;
        }
        for (Folder account : AccountHelper.getSelectableAccounts()) {
            // The address is compared to each account's remote id ignoring case; without a match
            // the sender stays unchanged.
            if (addresses[0].getAddress().equalsIgnoreCase(account.getRemoteId())) {
                presenter.setAccount(account);
                return;
            }
        }
    }

    @Override
    public void onDraftChanged(ComposeDraft composeDraft) {
        // Only the stored draft and the security views are refreshed; the recipient rows and the
        // body are left as they are.
        draft = composeDraft;
        showSmimeStatus(composeDraft);
    }

    /**
     * Shows the quoted original message below the body, from the presenter's updateQuotedText.
     */
    @Override
    public void setQuotedText(CharSequence text) {
        quotedText.setText(text);
        // Visible only when there is text, a draft is shown and quoting is on; otherwise the text
        // is set but hidden.
        quotedText.setVisibility(ViewUtils.visibilityOf(!TextUtils.isEmpty(text) && draft != null && draft.isQuoted()));
    }

    @Override
    public void onSignatureChanged(ComposeDraft composeDraft) {
        updateSignatureView(composeDraft);
    }

    @Override
    public String getSubject() {
        return subjectEditor.getSubject();
    }

    /**
     * Recipient rows mark lookups when encryption is on; the To row's indicator shows the result.
     */
    @Override
    public void showSmimeStatus(ComposeDraft composeDraft) {
        Folder account = composeDraft.getAccount();
        boolean encrypted = composeDraft.isEncryptionEnabled();
        // Each row learns the sender account and whether encryption is on, so recipient lookups
        // follow the current sender.
        toView.getEditor().bindLookup(account, encrypted);
        ccView.getEditor().bindLookup(account, encrypted);
        bccView.getEditor().bindLookup(account, encrypted);
        showEncryptedIndicator(composeDraft);
        updateSignatureView(composeDraft);
    }

    @Override
    public void onEncryptionChanged(ComposeDraft composeDraft) {
        showSmimeStatus(composeDraft);
    }

    /**
     * The presenter reads the body's signature here (stored through ComposeDraft.setSignature).
     */
    @Override
    public String getSignatureHtml() {
        return bodyModel.getSignatureHtml();
    }

    @Override
    public void showEncryptedIndicator(ComposeDraft composeDraft) {
        // Certificate states are computed again from the recipients now in the rows, so the
        // indicator matches what checkAndSend would find.
        toView.setEncryptionState(presenter.validateRecipients(getRecipients()));
    }

    @Override
    public void updateSignatureView(ComposeDraft composeDraft) {
        // The subject row's sign status is read from the presenter.
        subjectEditor.setSignStatus(presenter.getDisplayMode());
    }

    @Override
    public void updateAttachmentCount(ComposeDraft composeDraft) {
        // Visibility follows the adapters' item counts, so a list with no rows is hidden.
        attachmentList.setVisibility(ViewUtils.visibilityOf(attachmentAdapter.getItemCount() > 0));
        audioList.setVisibility(ViewUtils.visibilityOf(audioAdapter.getItemCount() > 0));
    }

    @Override
    public void onEditorModeChanged(ComposeDraft composeDraft) {
        // The draft's editor mode is shown as the importance on the subject row.
        subjectEditor.setImportance(composeDraft.getEditorMode());
    }

    /**
     * The presenter reads the body's plain text here (stored through ComposeDraft.setPlainText).
     */
    @Override
    public String getPlainText() {
        return bodyModel.getPlainText();
    }

    @Override
    public String getTo() {
        return toView.getEditor().getAddresses();
    }

    @Override
    public void clearFocus() {
        // With nothing focused there is no keyboard to hide and the call does nothing.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            ViewUtils.hideKeyboard(focus);
            focus.clearFocus();
        }
    }

    @Override
    public void onAccountChanged() {
        // Needs both a draft and an account; otherwise the sender line and search settings stay
        // unchanged.
        if (draft != null && draft.getAccount() != null) {
            Folder account = draft.getAccount();
            fromText.setText(TextUtils.isEmpty(account.getSenderName()) ? account.getRemoteId()
                    : account.getSenderName() + " <" + account.getRemoteId() + ">");
            // an Exchange account whose server searches looks the typed recipients up in its address list
            Folder.RemoteFolder gal = account.isSelectable() && account.isValid() ? (Folder.RemoteFolder) account : null;
            // A null value is passed when the account is not both selectable and valid, for all
            // three rows alike.
            toView.getEditor().setSearchGalAccount(gal);
            ccView.getEditor().setSearchGalAccount(gal);
            bccView.getEditor().setSearchGalAccount(gal);
        }
    }

    @Override
    public void onQuotedChanged(ComposeDraft composeDraft) {
        // Only replies and forwards have an original message to quote.
        boolean hasOriginal = composeDraft.getOriginalMessage() != null;
        // binding mutes the checkbox listener so setting the draft's own value is not sent back to
        // setQuoted.
        binding = true;
        quoteCheck.setChecked(composeDraft.isQuoted());
        binding = false;
        // The checkbox is hidden when the draft has no original message.
        quoteCheck.setVisibility(ViewUtils.visibilityOf(hasOriginal));
        if (hasOriginal && composeDraft.isQuoted()) {
            // The quoted text comes back through setQuotedText; when quoting is off or there is no
            // original it is hidden here instead.
            presenter.updateQuotedText();
        } else {
            quotedText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComposeFlagsChanged(ComposeDraft composeDraft) {
        // The sensitivity menu item shows the new value.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * The presenter reads the body's HTML here (stored through ComposeDraft.setBodyHtml).
     */
    @Override
    public String getBodyHtml() {
        // Inline images no longer in the body are dropped with it.
        if (draft != null) {
            // Attachments are pruned against the inline image ids still in the body before the
            // HTML is returned; the draft is left alone when none is shown.
            draft.pruneAttachments(bodyModel.getInlineImageIds());
        }
        return bodyModel.getHtml();
    }

    /**
     * The draft is queued for sending; the caller gets the message id for its unsend hint.
     */
    @Override
    public void onCommitted(ComposeDraft composeDraft) {
        // The result reuses the activity's own launch intent with the two extras added, and is
        // returned as RESULT_OK.
        Intent result = activity.getIntent();
        result.putExtra(EXTRA_SHOW_UNSEND_TOAST, true);
        result.putExtra(EXTRA_UNSEND_MESSAGE_ID, composeDraft.getMessageId());
        activity.setResult(Activity.RESULT_OK, result);
        // finishCompose sets closed, so the later onDestroy leaves the committed draft alone.
        finishCompose();
    }

    /**
     * Reported after the draft was discarded.
     */
    @Override
    public void onDraftSaved(ComposeDraft composeDraft) {
        // Closes the screen and marks it closed so no further save runs.
        finishCompose();
    }

    /**
     * Reported when the full body of a partly loaded draft has arrived; reloadContent follows.
     */
    @Override
    public void onSent() {
        // Re-enables editing of the body.
        bodyModel.setEnabled(true);
    }

    @Override
    public void showSaveError() {
        // Shows an error toast with an icon; the screen stays open.
        ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.toast_draft_not_found);
    }

    /**
     * Receives the body's image lookups and its "@" mentions.
     */
    private class BodyListener implements ComposeBodyEditor.ImageResolver {
        @Override
        public EmailSummary resolve(String cid) {
            if (draft != null) {
                for (Draft.Attachment attachment : draft.getAttachments()) {
                    if (cid.equals(attachment.getPart().getContentId())) {
                        return attachment.getPart();
                    }
                }
            }
            return null;
        }

        @Override
        public void onAtTyped() {
            // The flag is set before the To picker opens with code 4, so updateToRecipients can
            // tell this pick from an ordinary one.
            mentionPending = true;
            host.onContactsRequested(4);
        }

        /**
         * A mention link was deleted from the body, so its recipient leaves the To row.
         */
        @Override
        public void onSubmit(String recipient) {
            // The address is removed from the To row by its string form.
            toView.getEditor().removeAddress(recipient);
        }
    }

    /**
     * Events of the signature under the body.
     */
    private class SignatureListener implements BodyEditor.EditorListener {
        // the signature label got or lost focus: it shows as selected with its edit and clear icons
        @Override
        public void onFocusChanged(View v, boolean hasFocus) {
            // The signature's selected state follows the focus of its label, whether focus is
            // gained or lost.
            bodyModel.setSignatureSelected(hasFocus);
        }

        // the body got or lost focus
        @Override
        public void onSelectedChanged(View v, boolean hasFocus) {
            if (hasFocus) {
                // Focus entering the body deselects the signature; losing it changes nothing.
                bodyModel.setSignatureSelected(false);
            }
        }

        // the signature icon: choose another signature
        @Override
        public void onSignatureClick(View v) {
            // Opens the signature choice whether or not a signature is present.
            pickSignature();
        }

        // the signature label: without a signature it opens the choice, else selects it
        @Override
        public void onAddSignatureClick(View v) {
            // With no signature the tap opens the choice; otherwise it only marks the current
            // signature as selected.
            if (!bodyModel.hasSignature()) {
                pickSignature();
            } else {
                bodyModel.setSignatureSelected(true);
            }
        }

        // the clear icon: removes the signature
        @Override
        public void onClearClick(View v) {
            // Goes through setSignatureText with null, the same path as a chosen signature.
            setSignatureText(null);
        }

        private void pickSignature() {
            // Needs the draft's account, so nothing opens before showDraft.
            if (draft != null) {
                // The choice comes back to MessageCompose as request code 10.
                SelectSignatureActivity.launch(activity, draft.getAccount(), bodyModel.hasSignature(), 10);
            }
        }
    }
}
