/*
 * Hosts the mail compose screen: it places MessageComposeFragment in its container, creates or
 * restores the presenter from the intent data or the saved state, and serves the fragment's
 * requests by starting pickers, dialogs and the voice recorder. Results of started activities come
 * back through handleActivityResult, which maps each request code to an attachment, recipient,
 * signature, timer or S/MIME update on the presenter or fragment. initData and cameraImagePath are
 * written to and read from the saved-state bundle so they outlive recreation of the activity.
 * audioRecorder tracks the recording overlay.
 */
package com.eldaren.email.ui.writer;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;

import cn.eldaren.himail.R;

import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.accountsetup.Permissions;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.AccountHelper;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.helper.UriPathResolver;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.mime.EmailAddress;
import com.eldaren.email.platform.html.HtmlUtils;
import com.eldaren.email.audio.AudioPlayer;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.cache.AttachmentBitmapWorker;
import com.eldaren.email.ui.cache.ScaledBitmapWorker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.SelectionDialog;
import com.eldaren.email.ui.message.ActivityContexts;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.message.ImageCacheActivity;
import com.eldaren.email.ui.select.ContactActivity;
import com.eldaren.email.ui.setting.smime.CertificateSelection;
import com.eldaren.email.ui.setting.smime.SMIMEActivity;
import com.eldaren.email.ui.timer.TimerActivity;
import com.eldaren.email.ui.writer.attachment.AttachmentDialog;
import com.eldaren.email.ui.writer.attachment.LocationChecker;
import com.eldaren.email.ui.writer.attachment.LocationProvider;
import com.eldaren.email.widget.audio.VoiceRecordView;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageCompose extends ImageCacheActivity implements ActivityContexts.AudioPlayerContext, AttachmentDialog.AttachCallback, MessageComposeFragment.ComposePresenter {
    private final int requestCode = 9;

    /**
     * Overlay added to the window decor while a voice recording runs; back, onStop and the record
     * callback each remove it and null this field, and recordVoice's callback reads null here as a
     * sign that a result is stale.
     */
    private VoiceRecordView audioRecorder;

    private MessageComposeFragment composeFragment;
    /**
     * Created lazily by getAudioPlayer and stopped in onStop.
     */
    private AudioPlayer resourceManager;
    /**
     * Built from the launching intent in resolveIntent and saved under composeInitData; it stays
     * null when no sender account exists, because resolveIntent then finishes instead.
     */
    ComposeIntent initData;
    private ComposePresenter presenter;

    /**
     * Absolute path of the file the camera should write to; it is set before the attachment dialog
     * opens and read back when request 2 returns.
     */
    String cameraImagePath;

    public MessageCompose() {
        className = "MES";
    }

    @Override
    protected void resolveIntent(Intent intent) {
        // Without any selectable sender account nothing can be composed, so the screen shows a
        // toast and finishes without building initData.
        if (AccountHelper.getSelectableAccounts().isEmpty()) {
            ToastManager.show(R.string.message_compose_error_no_sender);
            finish();
        } else {
            initData = new ComposeIntent(intent);
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        Object initDataObj = savedInstanceState.getSerializable("composeInitData");
        // Only a ComposeIntent replaces initData; a missing entry or one of another type leaves
        // the field as it was.
        if(initDataObj != null && initDataObj instanceof ComposeIntent) {
            this.initData = (ComposeIntent) initDataObj;
        }

        // Restoring the camera path means a photo taken while this activity was recreated can
        // still be attached in handleActivityResult.
        cameraImagePath = savedInstanceState.getString("cameraImagePath");
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putSerializable("composeInitData", initData);
        outState.putString("cameraImagePath", cameraImagePath);
    }

    @Override public void onBackPressed() {
        if (audioRecorder != null) {
            ComposeUtils.removeViewFromWindow(this, audioRecorder);
            audioRecorder = null;
        } else if (composeFragment == null || !composeFragment.hasPendingWork() || !composeFragment.handleBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override protected void initFragment() {
        composeFragment = new MessageComposeFragment();
        commitFragmentOptions(R.id.message_compose_fragment_container, composeFragment, "", false, false);
        pushTrack(composeFragment.getClassName());
    }

    @Override public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof MessageComposeFragment) {
            // Keeps composeFragment pointing at whichever instance the fragment manager attaches,
            // including one it restores after recreation rather than the one made in initFragment.
            composeFragment = (MessageComposeFragment) fragment;
        }
    }

    @Override protected void inflateLayout() {
        setContentView(R.layout.message_compose_activity);
        ViewUtils.findActivityView(this, R.id.message_compose_fragment_container);
    }

    @Override protected void onStop() {
        super.onStop();
        // Stops playback and removes the recording overlay when the screen leaves the foreground;
        // clearing audioRecorder also marks any later record result as stale for recordVoice's
        // callback.
        if (resourceManager != null) {
            resourceManager.stop();
        }
        if (audioRecorder != null) {
            ComposeUtils.removeViewFromWindow(this, audioRecorder);
            audioRecorder = null;
        }
    }

    @Override public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any cancelled result is dropped before the switch, so the cases below handle only
        // results from pickers or screens the user completed.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case 2:
                // cameraImagePath was chosen in onSendRequested; a missing path and a file the
                // camera did not write both end in an error toast.
                final File fileAfterTake = cameraImagePath == null ? null : new File(cameraImagePath);
                if (fileAfterTake != null && fileAfterTake.exists()) {
                    Uri uri = Uri.fromFile(fileAfterTake);
                    attachUri(uri);
                } else {
                    ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.message_compose_add_attachment_error);
                }
                break;
            case 1:
                // A multi-select picker returns its items in ClipData; when there are no items,
                // the single URI from getData is used instead, and attachUri ignores it if it is
                // null.
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        attachUri(clipData.getItemAt(index).getUri());
                    }
                } else {
                    attachUri(data.getData());
                }
                break;
            case 3:
                // attachFromIntent reads the several URI formats that such a result may carry.
                attachFromIntent(data);
                break;
            case 4:
                // Recipient results for requests 4 to 7 all go through
                // ComposeUtils.getContactAddresses and reach the view only while both the
                // presenter and its view exist; request 7 fills the From field.
                EmailAddress[] toContact = ComposeUtils.getContactAddresses(data);
                if (toContact != null && presenter != null && presenter.getView() != null) {
                    presenter.getView().updateToRecipients(toContact);
                }
                break;
            case 5:
                EmailAddress[] ccContact = ComposeUtils.getContactAddresses(data);
                if (ccContact != null && presenter != null && presenter.getView() != null) {
                    presenter.getView().updateCcRecipients(ccContact);
                }
                break;
            case 6:
                EmailAddress[] bccContact = ComposeUtils.getContactAddresses(data);
                if (bccContact != null && presenter != null && presenter.getView() != null) {
                    presenter.getView().updateBccRecipients(bccContact);
                }
                break;
            case 10:
                // This check is stricter than the cancel test above: a result code other than
                // RESULT_OK and RESULT_CANCELED leaves the signature untouched.
                if (resultCode == RESULT_OK) {
                    String signature = data.getStringExtra("result_html_signature");
                    if (!TextUtils.isEmpty(signature)) {
                        // has signature
                        composeFragment.setSignatureText(HtmlUtils.fromHtml(signature));
                    } else {
                        // An empty or missing HTML signature clears the signature instead of
                        // keeping the old one.
                        composeFragment.setSignatureText(null);
                    }
                }
                break;
            case 8:
                // Request 8 is started by onTimerRequested; any result that is not cancelled
                // closes the compose screen.
                finish();
                break;
            case 7:
                EmailAddress[] fromContact = ComposeUtils.getContactAddresses(data);
                if (fromContact != null && presenter != null && presenter.getView() != null) {
                    presenter.getView().updateFromRecipients(fromContact);
                }
                break;
            case 9:
                // Request 9 comes from onSecurityRequested; only a CertificateSelection stored
                // under resultSettings is forwarded to presenter.setSmimeOptions, and anything
                // else is ignored.
                if (data != null && data.getExtras() != null) {
                    Serializable sec = data.getExtras().getSerializable("resultSettings");
                    if(sec instanceof CertificateSelection) {
                        CertificateSelection certSetting = (CertificateSelection)sec;
                        if(presenter != null) {
                            presenter.setSmimeOptions(certSetting);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected AttachmentBitmapWorker createImageCache() {
        return new ScaledBitmapWorker(this);
    }

    @Override public AudioPlayer getAudioPlayer() {
        if (resourceManager == null) {
            resourceManager = new AudioPlayer(this);
        }
        return resourceManager;
    }

    @Override
    public void onFinishRequested() {
        finish();
    }

    @Override
    public ComposeContract.ComposeView createPresenter(ComposeContract.ComposePresenter composePresenter, Bundle savedInstanceState) {
        // The presenter is created once and reused on later calls. A fresh start builds it from
        // initData. With saved state it is rebuilt from the bundle, and if that throws
        // IllegalStateException the error is logged, the activity finishes and null is returned.
        if (presenter == null) {
            if (savedInstanceState == null) {
                presenter = newPresenter(composePresenter, initData);
            } else {
                try {
                    presenter = new ComposePresenter(composePresenter, savedInstanceState);
                } catch (IllegalStateException e) {
                    Logger2.logError(Logger2.LogCategory.WRITER, e, e.getMessage());
                    finish();
                }
            }
        }
        return presenter;
    }

    private ComposePresenter newPresenter(ComposeContract.ComposePresenter composePresenter, ComposeIntent data) {
        ComposePresenter result = null;
        // A ComposeException from the draft or presenter constructor is logged and yields null,
        // which createPresenter passes on to its caller.
        try {
            ComposeDraft composeDraft = new ComposeDraft(data);
            result = new ComposePresenter(composePresenter, composeDraft, data);
        } catch (ComposeException exception) {
            Logger2.logError(Logger2.LogCategory.WRITER, exception, exception.getMessage());
        }
        return result;
    }

    @Override
    public void onContactsRequested(int requestCode) {
        // Only the From picker (code 7) uses single select; the others load all contacts.
        if (7 == requestCode) {
            ContactActivity.startSingleSelect(this, requestCode);
        } else {
            ContactActivity.startLoadAll(this, false, requestCode);
        }
    }

    @Override
    public void onSendRequested() {
        // Opens the attachment dialog. The camera target path is captured before the dialog shows
        // so that request 2 can find the photo; when the dialog has no photo file, a toast appears
        // but the dialog still opens.
        AttachmentDialog dialog = AttachmentDialog.newInstance(this, this);
        File file = dialog.getPhotoFile();
        if (file != null) {
            cameraImagePath = file.getAbsolutePath();
        } else {
            ToastManager.show(R.string.album_path_exists);
        }
        dialog.showInActivity(this);
    }

    @Override
    public void onDiscardRequested() {
        addNetworkAttachment();
    }

    @Override
    public void onSaveRequested() {
        recordVoice();
    }

    @Override
    public void onSecurityRequested() {
        if(presenter != null) {
            CertificateSelection sec = presenter.getSmimeOptions();
            // Opens the S/MIME settings for the current account with the current options; the
            // result comes back as request 9.
            startActivityForResult(SMIMEActivity.createIntentWithSettings(this,
                    presenter.getAccount().getId2(), sec), 9);
        }
    }

    @Override
    public void onTimerRequested() {
        if(presenter != null) {
            // Opens the timer screen for the current draft id; its result comes back as request 8,
            // which finishes this activity.
            startActivityForResult(TimerActivity.createIntent(this, presenter.getDraftId()), 8);
        }
    }

    @Override
    public void onImportanceRequested() {
        if(presenter != null) {
            AnalyticsTracker.trackEvent(this, "writer_ops", "show_set_importance_dialog");
            // One listener serves item picks, both buttons and cancellation. A which value of -4
            // reads the dialog's selected id, while -2 and -3 record a cancel event and fall
            // through to the empty default.
            final BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {

                @Override public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                    case -4: {
                        SelectionDialog selectionDialog = (SelectionDialog) dialog;
                        int selectedId = selectionDialog.getSelectedId();
                        presenter.setState(selectedId);
                    }
                    break;

                    case -2:
                    case -3:
                        AnalyticsTracker.trackEvent(MessageCompose.this, "writer_ops", "show_set_importance_dialog_cancel");
                    default:
                        break;
                    }
                }
            };
            // Item ids 1, 2 and 0 are the values presenter.setState receives; the preselected item
            // is the id returned by presenter.getSelectionStart.
            new SelectionDialog()
            .addItem(1, R.string.importance_setting_normal)
            .addItem(2, R.string.importance_setting_high,
                    R.drawable.ic_importance_high)
                    .addItem(0, R.string.importance_setting_low,
                            R.drawable.ic_importance_low)
                            .selectItem(presenter.getSelectionStart()).setListener(listener).setTitleRes(R.string.importance_setting_title)
                            .setNegativeButton(R.string.dialog_negative_label, listener).setCancelListener(listener).showInActivity(this);
        }
    }

    @Override
    public void onSensitivityRequested() {
        if(presenter != null) {
            AnalyticsTracker.trackEvent(this, "writer_ops", "show_set_sensitivity_dialog");
            final BaseDialog.DialogClickListener listener = new BaseDialog.DialogClickListener() {

                @Override public void onButtonClick(BaseDialog dialog, int which) {
                    switch (which) {
                    case -4: {
                        SelectionDialog selectionDialog = (SelectionDialog) dialog;
                        int selectedId = selectionDialog.getSelectedId();
                        presenter.setMode(selectedId);
                    }
                    break;

                    case -2:
                    case -3:
                        AnalyticsTracker.trackEvent(MessageCompose.this, "writer_ops", "show_set_sensitivity_dialog_cancel");
                    default:
                        break;
                    }
                }
            };
            // Ids 0 to 3 are passed to presenter.setMode on selection; presenter.getSelectionEnd
            // decides which one is preselected.
            new SelectionDialog()
            .addItem(0, R.string.sensitivity_setting_normal)
            .addItem(1, R.string.sensitivity_setting_personal)
            .addItem(2, R.string.sensitivity_setting_private)
            .addItem(3, R.string.sensitivity_setting_confidential)
            .selectItem(presenter.getSelectionEnd()).setListener(listener)
            .setTitleRes(R.string.sensitivity_setting_title)
            .setNegativeButton(R.string.dialog_negative_label, listener).setCancelListener(listener).showInActivity(this);
        }
    }

    @Override public void onAttachmentChosen(Intent intent, int requestCode, String caption) {
        // The chosen picker is started under the caller's request code, and its result later
        // reaches handleActivityResult; the caption toast appears only when the caption is not
        // empty.
        startActivityForResult(intent, requestCode);
        if (!TextUtils.isEmpty(caption)) {
            ToastManager.show(caption);
        }
    }

    @Override public void onLocationRequest() {
        addNetworkAttachment();
    }

    @Override public void onSmimeSettings() {
        // S/MIME settings need a presenter whose account id is not -1; otherwise the user sees a
        // toast and a warning is logged.
        if(presenter != null && presenter.getAccount().getId2() != -1L) {
            onSecurityRequested();
        } else {
            ToastManager.show(R.string.message_compose_smime_need_sender);
            Logger2.logWarning("MessageCompose", "Sender is empty when setting S/MIME in writer.");
        }
    }

    @Override public void onRecordRequest() {
        recordVoice();
    }

    private void attachUri(Uri uri) {
        // Null URIs and a missing presenter are ignored, which lets callers pass picker results
        // without checking them.
        if (uri != null && presenter != null) {
            presenter.attachFile(uri);
        }
    }

    private void attachUriWithPermission(Uri uri, int flags) {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A persistable grant is taken only when the result intent offered one, and only
                // its read and write bits are requested, so access can outlast this process.
                if(uri != null && (flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0){
                    getContentResolver().takePersistableUriPermission(uri, flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                }
            }
            attachUri(uri);
        } catch (SecurityException | UndeclaredThrowableException ex) {
            attachUri(UriPathResolver.getPath(this, uri));
        }
    }

    private void attachFromIntent(Intent data) {
        if (data != null) {
            // URIs are looked up in this order: the select-item-list extra, the selectedItems
            // extra, every ClipData item, and finally getData. For example, a ClipData with three
            // items leads to three attach calls.
            List<Uri> uriList = data.getParcelableArrayListExtra("select-item-list");
            if (uriList == null) {
                uriList = data.getParcelableArrayListExtra("selectedItems");
            }
            if (null == uriList) {
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    uriList = new ArrayList<>();
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        uriList.add(clipData.getItemAt(index).getUri());
                    }
                } else {
                    // getData may be null here; attachUri drops the resulting single null entry.
                    uriList = Collections.singletonList(data.getData());
                }
            }
            for (Uri uri : uriList) {
                if (AppRuntime.isKitKatOrLater()) {
                    attachUriWithPermission(uri, data.getFlags());
                } else {
                    attachUri(uri);
                }
            }
        }
    }

    private void addNetworkAttachment() {
        // Continues only when the location permission request returns true, and then only if
        // NetworkStatusMonitor's refresh returns true; otherwise a toast is shown.
        if (Permissions.requestLocationPermission(this, composeFragment)) {
            if (!NetworkStatusMonitor.getInstance().refresh()) {
                ToastManager.show(R.string.available_network_not_found_message);
            } else {
                new LocationChecker().checkLocation(this, new LocationChecker.LocationCallback() {
                    // The location arrives asynchronously, so the presenter and the view are
                    // checked again before the result is shown.
                    @Override public void onLocationResult(LocationProvider.LocationResult result) {
                        if (presenter != null && presenter.getView() != null) {
                            presenter.getView().showLocationResult(result);
                        }
                    }
                });
            }
        }
    }

    private void recordVoice() {
        if (Permissions.requestRecordAudioPermission(this, composeFragment)) {
            // Stops any playback first so that it does not run alongside the recording.
            AudioPlayer player = ContextLookup.requireAudioPlayer(this);
            if (player != null) {
                player.stop();
            }

            audioRecorder = startAudioRecording(new AudioRecordCallback() {
                // Runs before startAudioRecording attaches the file. If the overlay is still
                // tracked, it is removed and the file goes on to be attached. If the overlay was
                // already cleared by back or onStop, the file is deleted, so the following exists
                // check fails and the recording is counted as failed.
                @Override public void onRecordFinished(File file, VoiceRecordView view) {
                    if (audioRecorder != null) {
                        ComposeUtils.removeViewFromWindow(MessageCompose.this, audioRecorder);
                        audioRecorder = null;
                    } else if (file != null && file.exists()) {
                        file.delete();
                    }
                }
            });
        }
    }

    public VoiceRecordView startAudioRecording(final AudioRecordCallback callback) {
        VoiceRecordView recordView = new VoiceRecordView(this, new VoiceRecordView.RecordListener() {
            @Override
            public void onRecordResult(File file, VoiceRecordView view) {
                // The callback runs first because it may delete the file, and that decides whether
                // the attach below happens.
                if (callback != null) {
                    callback.onRecordFinished(file, view);
                }
                if (file != null && file.exists()) {
                    AnalyticsTracker.trackEvent(MessageCompose.this, "voice_attachment", "add_voice_attachment");
                    Uri fileUri = Uri.fromFile(file);
                    if (presenter != null) {
                        presenter.attachFile(fileUri);
                    }
                } else {
                    AnalyticsTracker.trackEvent(MessageCompose.this, "voice_attachment", "fail_add_voice");
                }
            }

            @Override
            public void onRecordDismissed(VoiceRecordView view) {
                // Dismissal reports a null file, so recordVoice's callback only removes the
                // overlay.
                AnalyticsTracker.trackEvent(MessageCompose.this, "voice_attachment", "cancel_add_voice");
                if (callback != null) {
                    callback.onRecordFinished(null, view);
                }
            }
        });

        // The record view is laid over the whole window through the decor view with layout
        // transitions suppressed; if there is no decor, the view is returned without being added.
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        if (decor != null) {
            ComposeUtils.suppressLayoutTransition(decor);
            decor.addView(recordView);
        }
        return recordView;
    }

    interface AudioRecordCallback {

        void onRecordFinished(File file, VoiceRecordView view);
    }
}
