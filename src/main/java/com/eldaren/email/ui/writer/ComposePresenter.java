/*
 * Connects a compose screen object, held in the field view, to a ComposeDraft. Setters update the
 * draft and notify the screen if it is still attached. onCancel detaches the screen, so almost
 * every callback checks view for null. A save first copies subject, body, plain text, signature
 * and To from the screen into the draft. On the serial background executor it then turns signature
 * images into cid attachments, persists attachment content and refreshes the server id, and it
 * posts completion back to the main thread. loadDraft picks a path by compose type, and refreshUi
 * posts showDraft followed by syncSelection, which sets the baseline that hasChanges compares
 * against.
 */
package com.eldaren.email.ui.writer;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.platform.html.HtmlUtils;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.exception.SimpleException;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.sync.model.Draft.Attachment;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.EntityException;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task.TaskPriority;
import com.eldaren.email.task.Task.TaskResult;
import com.eldaren.email.ui.base.BaseActivity;
import com.eldaren.email.ui.setting.smime.CertificateSelection;
import com.eldaren.email.ui.writer.attachment.AttachmentLoader;
import com.eldaren.email.ui.writer.recipient.Recipient;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.async.TaskExecutor;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.mailutil.AttachmentFiles;
import com.eldaren.email.utils.email.EmailHtmlUtil;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class ComposePresenter implements ComposeContract.ComposeView {
    /**
     * Null after onCancel. Background tasks and posted runnables can finish after that, so each
     * use checks it first.
     */
    private ComposeContract.ComposePresenter view;
    /**
     * True only with the Bundle constructor. It makes loadDraft just redraw, and makes
     * syncSelection write the server id rather than the priority.
     */
    private boolean restoredFromState = false;
    private ComposeDraft draft;
    /**
     * Registered on the draft's message while its full body loads. It is kept so onCancel,
     * loadExistingDraft and onDraftLoaded can remove it.
     */
    private BaseTaskListener draftListener;

    //Attachment, most working on background thread
    private AttachmentLoader attachmentManager;
    /**
     * Stays null when restored from a Bundle, so the prefill loaders check it before use.
     */
    private ComposeIntent prefill;

    ComposePresenter(final ComposeContract.ComposePresenter view, final Bundle savedData) {
        // checkArgument throws IllegalArgumentException when the bundle lacks the parcel that
        // onSaveInstanceState writes under this same key.
        ComposeDraft data = savedData.getParcelable("savedComposeData");
        Preconditions.checkArgument(data != null,
                "Can not find saved data");
        this.view = view;
        this.view.setPresenter(this);
        this.draft = data;
        restoredFromState = true;
        attachmentManager = new AttachmentLoader(this.view);
    }

    ComposePresenter(ComposeContract.ComposePresenter view, ComposeDraft composeDraft, ComposeIntent intent) {
        this.view = view;
        this.view.setPresenter(this);
        // Both checks throw NullPointerException on null, so the fresh-compose path always starts
        // with a draft and a prefill intent.
        this.draft = Preconditions.checkNotNull(composeDraft);
        this.prefill = Preconditions.checkNotNull(intent);
        this.restoredFromState = false;
        attachmentManager = new AttachmentLoader(this.view);
    }

    @Override
    public void onConfirm() {
        if (view != null) {
            refreshUi();
        }
    }

    @Override
    public void onCancel() {
        view = null;
        // The loader's writer reference is cleared as well, matching view being null.
        attachmentManager.setWriter(null);

        MessageItem message = draft.getMessage();
        message.removeTaskListener(draftListener);
    }

    public ComposeContract.ComposePresenter getView() {
        return view;
    }

    @Override
    public void setAccount(final Folder account) {
        // Compared by reference. Passing the current account again does nothing, not even a save.
        if(draft.getAccount() != account) {
            ComposeContract.AttachmentSource error = null;
            // Either checked exception from setAccount chooses which attachment error the screen
            // shows.
            try {
                draft.setAccount(account);
            } catch (Draft.AttachmentNotReadyException e) {
                error = ComposeContract.AttachmentSource.ATTACHMENT;
            } catch (Draft.SourceNotReadyException e) {
                error = ComposeContract.AttachmentSource.SOURCE;
            }
            // On error the screen is redrawn from the draft and no save runs. Otherwise a save
            // with progress runs first, and the redraw and onAccountChanged follow in its
            // callback.
            if(view != null && error != null) {
                view.showAttachmentError(error);
                view.showDraft(draft);
            } else {
                // The signature HTML goes to the screen, through fromHtml, only for drafts that
                // use the automatic signature.
                if (view != null && draft.isAutoSignature()) {
                    view.showAccountSignature(HtmlUtils.fromHtml(draft.getSignature()));
                }
                saveDraftAsync(true, new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread after the save; the screen may have been
                        // cancelled in between.
                        if (view == null) {
                            return;
                        }
                        view.showDraft(draft);
                        view.onAccountChanged();
                    }
                });
            }
        }
    }

    @Override
    public void setTo(String to) {
        draft.setTo(to);
        if (view != null) {
            view.onDraftChanged(draft);
        }
    }

    @Override
    public void setCc(String cc) {
        draft.setCc(cc);
        if (view != null) {
            view.onDraftChanged(draft);
        }
    }

    @Override
    public void setBcc(String bcc) {
        draft.setBcc(bcc);
        if (view != null) {
            view.onDraftChanged(draft);
        }
    }

    @Override
    public void setEncrypted(boolean needed) {
        draft.setEncrypted(needed);
        if (view != null) {
            view.onEncryptionChanged(draft);
        }
    }

    @Override
    public void clearSigned() {
        draft.setSigned(false);
        if (view != null) {
            view.onSignatureChanged(draft);
        }
    }

    @Override
    public void setQuoted(boolean needed) {
        draft.setQuoted(needed);
        if (view != null) {
            view.onQuotedChanged(draft);
        }
    }

    @Override
    public void updateQuotedText() {
        // The screen receives null when the draft has no original message.
        String quotedText = null;
        MessageItem message = draft.getOriginalMessage();
        if (message != null) {
            quotedText = ComposeUtils.buildQuotedText(message);
        }

        if (view != null) {
            view.setQuotedText(quotedText);
        }
    }

    @Override
    public void setSigningEnabled(final boolean needed) {
        draft.setSigningEnabled(needed);
        if (view != null) {
            view.onDraftChanged(draft);
        }
    }

    @Override
    public void setEncryptionEnabled(final boolean needed) {
        draft.setEncryptionEnabled(needed);
        if (view != null) {
            view.onDraftChanged(draft);
        }
    }

    public void setSmimeOptions(CertificateSelection selection) {
        draft.applySmimeSettings(selection);
        if (view != null) {
            view.onDraftChanged(draft);
        }
    }

    public CertificateSelection getSmimeOptions() {
        return draft.getSmimeSettings();
    }

    @Override
    public int getComposeType() {
        return draft.getType();
    }

    @Override
    public Folder getAccount() {
        return draft.getAccount();
    }

    @Override
    public ComposeDraft.SignatureStatus getDisplayMode() {
        return draft.getSignatureStatus();
    }

    @Override
    public ComposeDraft.RecipientCertStatus validateRecipients(List<Recipient> list) {
        return draft.checkCertificates(list);
    }

    @Override
    public boolean hasChanges() {
        // Reads the screen first, so unsaved edits are in the draft before the comparison.
        syncFieldsFromView();
        // A change is reported when priority no longer equals the server id. Example:
        // syncSelection leaves both at 7; if the server id later becomes 8, this returns true.
        return draft.getPriority() != draft.getServerId();
    }

    @Override
    public void saveDraftSilently() {
        saveDraftAsync(false, null);
    }

    @Override
    public void saveDraft(Runnable onDone) {
        saveDraftAsync(true, onDone);
    }


    /**
     * Fields are copied on the calling thread before the task is queued, so the task sees the
     * screen as it was at call time. showProgress only controls the saving indicator; the save
     * runs either way.
     */
    private void saveDraftAsync(final boolean showProgress, final Runnable onDone) {
        syncFieldsFromView();
        if (view != null && showProgress) {
            view.showSaving();
        }
        TaskExecutor.executeSerial(new Runnable() {
            @Override
            public void run() {
                // Order matters here. Inlining inserts new attachments, resolveAttachments then
                // persists the full list including them, and only after that is the server id
                // refreshed.
                inlineImages();
                resolveAttachments(draft.getAttachments());
                draft.refreshServerId();
                // Completion is posted to the main thread. onDone runs there even when the screen
                // has gone, so callbacks check view themselves.
                AndroidPlatform.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && showProgress) {
                            view.hideSaving();
                        }
                        if (onDone != null) {
                            onDone.run();
                        }
                    }
                });
            }
        }, TaskPriority.UI);
    }

    /**
     * Does nothing once the screen is detached, and the draft keeps its last values. Cc and Bcc
     * are not read here; only their setters change them.
     */
    private void syncFieldsFromView() {
        if (view != null) {
            draft.setSubject(view.getSubject());
            draft.setBodyHtml(view.getBodyHtml());
            draft.setPlainText(view.getPlainText());
            draft.setSignature(view.getSignatureHtml());
            draft.setTo(view.getTo());
        }
    }

    // Replaces local image sources in the signature with content-id references to inline attachments.
    private void inlineImages() {
        String signatureHtml = draft.getSignature();
        if (!TextUtils.isEmpty(signatureHtml)) {
            Document document = Jsoup.parse(signatureHtml);
            int imageIndex = 0;
            for (Element image : document.select("img")) {
                String src = image.attr("src");
                // Loaded synchronously on the calling (background) thread. Images the loader can't
                // resolve keep their original src and add no attachment.
                Attachment attachment = attachmentManager.loadUriDirect(Uri.parse(src));
                if (attachment == null) {
                    continue;
                }
                // Example: at time 1000 the second loaded image becomes image1000_1. The index
                // keeps ids distinct when images share the same millisecond.
                String cid = "image" + System.currentTimeMillis() + "_" + imageIndex++;
                attachment.setDisplayName(cid);
                image.attr("src", "cid:" + cid);
                draft.insertAttachment(attachment);
            }
            // Only the body's inner HTML is stored back, without the html and head wrapper that
            // Jsoup.parse adds.
            draft.setSignature(document.body().html());
        }
    }

    @Override
    public void sendDraft() {
        draft.getDraft().markSyncPending();
    }

    @Override
    public void commitDraft() {
        saveDraftAsync(true, new Runnable() {
            @Override
            public void run() {
                // saveToStore runs on the main thread, after the save task has persisted the
                // attachments and refreshed the server id.
                draft.saveToStore();
                if(view != null) {
                    view.onCommitted(draft);
                }
            }
        });
    }

    @Override
    public void sendMessage() {
        finishCompose(true);
    }

    @Override
    public void saveOnExit() {
        // Type 2 drafts are left as they are on exit. Every other type goes through finishCompose
        // without telling the screen.
        if (!ComposeArgs.isReplyType(draft.getType())) {
            finishCompose(false);
        }
    }

    /**
     * Deletes each attachment's cached file, then sends the draft. A SimpleException is only
     * logged; the screen is not notified then, and it gets onDraftSaved only when sending.
     */
    private void finishCompose(boolean forSend) {
        try {
            for (Attachment attachment : draft.getAttachments()) {
                ComposeUtils.deleteCachedFile(attachment.getPart().getContentUri());
            }
            draft.sendMessage();
            if (forSend && view != null) {
                view.onDraftSaved(draft);
            }
        } catch (SimpleException e) {
            Logger2.error(Logger2.LogCategory.WRITER, e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        syncFieldsFromView();
        // Written under the key the restoring constructor reads back.
        outState.putParcelable("savedComposeData", draft);
    }

    @Override
    public void loadDraft(BaseActivity activity) {
        if (restoredFromState) {
            refreshUi();
            return;
        }

        // Type 2 loads the stored message. Types 3 to 6 just redraw. Every other type gathers
        // prefilled attachments.
        if (ComposeArgs.isReplyType(draft.getType())) {
            loadExistingDraft();
        } else if (ComposeArgs.isReplyOrForwardType(draft.getType())) {
            refreshUi();
        } else {
            // Prefilled attachment ids are added on the calling thread. URIs and then loadPrefill
            // are queued, in that order, on the serial background executor.
            prepareAttachments();
            runOnBackground(new Runnable() {
                @Override
                public void run() {
                    loadPrefill();
                }
            });
        }
    }

    private void loadExistingDraft() {
        if (view == null) {
            return;
        }

        MessageItem message = draft.getMessage();
        // A failure to mark the message read is logged and loading continues.
        try {
            message.setRead(true);
        } catch (SimpleException e) {
            Logger2.error(Logger2.LogCategory.WRITER, e, "cannot markRead draft, id = %d", message.getId2());
        }
        // Removes an earlier listener so a repeated call does not register twice.
        if (draftListener != null) {
            message.removeTaskListener(draftListener);
        }
        if (message.isLoaded()) {
            fetchDraftDetails();
        } else {
            view.showDraftLoading();
            draftListener = new BaseTaskListener() {
                @Override
                public void onAdded() {
                }

                @Override
                public void onStarted() {
                    onDraftLoaded(false);
                }

                @Override
                public void onProgress(long loaded, long total) {
                }

                @Override
                public void onFinished(TaskResult result) {
                    onDraftLoaded(result.isSuccess());
                }

                @Override
                public void onRetryChanged(boolean isRetry) {

                }
            };
            // The listener is attached before the full-body request, so no event from that request
            // is missed.
            message.addTaskListener(draftListener);
            message.requestFullBody(true);
        }
    }

    /**
     * May run off the main thread. The draft fields are set at once, and view work is posted. On
     * success, the body's HTML (or its text as HTML) and its text become the draft's
     * body HTML and plain text.
     */
    private void onDraftLoaded(final boolean succeeded) {
        MessageItem message = draft.getMessage();
        // The listener is dropped on both outcomes, so a later loadExistingDraft starts fresh.
        message.removeTaskListener(draftListener);
        draftListener = null;
        if (succeeded) {
            com.eldaren.email.sync.model.Recipient recipient = message.getRecipient();
            if (recipient != null) {
                // The composer shows the HTML; a text-only body's text is turned into HTML.
                String html = recipient.getNickname();
                String text = recipient.getDisplayName();
                // Example: empty HTML with text "Hi" stores textToHtml("Hi"); non-empty HTML is
                // kept even when text exists; if both are empty, the empty HTML is kept.
                draft.setBodyHtml(TextUtils.isEmpty(html) && !TextUtils.isEmpty(text) ? EmailHtmlUtil.textToHtml(text) : html);
                draft.setPlainText(text);
            }
        }
        AndroidPlatform.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.hideProgress();
                    if (!succeeded) {
                        view.showSaveError();
                        view.reloadContent();
                    } else {
                        fetchDraftDetails();
                    }
                }
            }
        });
    }

    private void fetchDraftDetails() {
        if (view == null) {
            return;
        }

        // A message that isn't partial redraws at once; a partial one shows loading and waits for
        // loadAsync.
        if (!draft.getMessage().isPartial()) {
            refreshUi();
        } else {
            view.showLoading();
            // The draft re-reads its fields from the loaded message before the callback runs.
            draft.getDraft().loadAsync(new MessageItem.MessageItemCallback() {
                @Override
                public void onComplete() {
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.dismissLoading();
                                view.onSent();
                                view.reloadContent();
                            }
                        }
                    });
                }

                @Override
                public void onRecipientChanged(final com.eldaren.email.sync.model.Recipient recipients) {
                    AndroidPlatform.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            if (view != null) {
                                view.dismissLoading();
                                refreshUi();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onAccountChanged() {
        if (view != null) {
            view.reloadContent();
        }
    }

    public void syncSelection() {
        // For a non-restored draft, priority is set to the server id, so hasChanges reports false
        // until the two differ. The fields are read back from the view first, as hasChanges does:
        // the editor's HTML of a loaded draft is not the stored HTML.
        syncFieldsFromView();
        // A restored draft writes the server id back onto itself, leaving priority as it came from
        // the bundle. A fresh draft copies the server id into priority.
        int priority = draft.getServerId();
        if (restoredFromState) {
            draft.setServerId(priority);
        } else {
            draft.setPriority(priority);
        }
    }

    int getSelectionStart() {
        return draft.getEditorMode();
    }

    int getSelectionEnd() {
        return draft.getComposeFlags();
    }

    void setMode(int viewId) {
        draft.setComposeFlags(viewId);
        if (view != null) {
            view.onComposeFlagsChanged(draft);
        }
    }

    void setState(int state) {
        draft.setEditorMode(state);
        if (view != null) {
            view.onEditorModeChanged(draft);
        }
    }

    long getDraftId() {
        return draft.getMessageId();
    }

    private void prepareAttachments() {
        loadPrefillAttachments();
        loadPrefillUris();
    }

    /**
     * Ids whose lookup throws are skipped. Only parts that isNotPending accepts are added, and the
     * screen hears of each one directly on the calling thread.
     */
    private void loadPrefillAttachments() {
        if (prefill != null && prefill.attachmentIds != null) {
            for (long attachmentId : prefill.attachmentIds) {
                EmailSummary part;
                try {
                    part = MailStore.getInstance().getAttachment(attachmentId);
                } catch (EntityException e) {
                    continue;
                }
                if (AttachmentUtils.isNotPending(part)) {
                    Attachment attachment = draft.addAttachment(part);
                    if (view != null) {
                        view.onAttachmentInserted(attachment);
                    }
                }
            }
        }
    }

    private void loadPrefillUris() {
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Each string is parsed and loaded one by one in the background. Each successful
                // load is handed to the main thread through addAttachment.
                if (prefill != null && prefill.attachmentUris != null) {
                    for (String uriString : prefill.attachmentUris) {
                        attachUri(Uri.parse(uriString));
                    }
                }
            }
        });
    }

    public void attachFile(final Uri uri) {
        // Throws IllegalStateException off the main thread. A detached presenter ignores the
        // request.
        Preconditions.checkState(AndroidPlatform.getInstance().isMainThread());
        if (view == null) {
            return;
        }

        runOnBackground(new Runnable() {
            @Override
            public void run() {
                attachUri(uri);
            }
        });
    }

    private void attachUri(final Uri uri) {
        Attachment attachment = attachmentManager.loadUri(uri);
        if (attachment != null) {
            addAttachment(attachment);
        }
    }


    public void addAttachment(final Attachment attachment) {
        // Posts the insertion and its screen notification to the main thread, whichever thread
        // calls this.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                draft.insertAttachment(attachment);
                if (view != null) {
                    view.onAttachmentInserted(attachment);
                }
            }
        });
    }

    @Override
    public void onAttachmentAdded(Attachment attachment) {
        // The draft's discardDraft runs before the attachment is removed, and the screen is then
        // told of the removal.
        draft.discardDraft();
        draft.removeAttachment(attachment);
        if (view != null) {
            view.onAttachmentRemoved(attachment);
        }
    }

    /**
     * Synchronized on the presenter. Entries with no URI are skipped. A eldaren URI with no
     * previous part is left as is. A eldaren URI with a previous part is copied from that part
     * into the current part's file. Any other URI copies the part's own content. A failed copy
     * leaves the content URI null.
     */
    private synchronized void resolveAttachments(final List<Attachment> attachments){
        for(Attachment attachment : attachments) {
            String uri = attachment.getContentUri();
            if(TextUtils.isEmpty(uri)) {
                continue;
            }

            EmailSummary oldPart = attachment.getPreviousPart();
            if (AttachmentFiles.isEldarenUri(uri) && oldPart == null) {
                continue;
            }

            // Example: a URI that isEldarenUri accepts, with a previous part, copies the old
            // part's content into the new part's file. Any other URI copies the part onto its own
            // file id.
            String persistUri = AttachmentFiles.isEldarenUri(uri) && oldPart != null ?
                    copyAttachment(draft.getAccount(), oldPart, attachment.getPart()) :
                    copyAttachment(draft.getAccount(), attachment.getPart(), attachment.getPart());
            attachment.setContentUri(persistUri);
        }
    }

    private String copyAttachment(Folder account, EmailSummary src, EmailSummary target) {
        // Stays null on every failure: no source URI, a null stream, a byte count of -1, or any
        // exception. The stream is closed in all cases.
        String persistUri = null;
        Uri uri = AttachmentUris.getAttachmentUriWithFallback(src);
        if (uri == null) {
            return persistUri;
        }

        ContentResolver resolver = AppRuntime.getContext().getContentResolver();
        InputStream input = null;
        try {
            input = resolver.openInputStream(uri);
            if (input == null) {
                return persistUri;
            }

            //noinspection ConstantConditions
            if (com.eldaren.email.common.AttachmentFiles.copyStreamToFile(input,
                    AttachmentFiles.getAttachmentFile(account.getId2(), target.getId2()), false).bytesWritten != -1) {
                // The persist URI is built from the account id and the target part id, the same
                // pair that named the file just written.
                persistUri = AttachmentFiles.buildPersistUri(account.getId2(),
                        target.getId2());
            } else {
                Logger2.warn(Logger2.LogCategory.WRITER, "copy attachment failed. src: %s", uri);
            }
        } catch (IOException | SecurityException e) {
            Logger2.error(Logger2.LogCategory.WRITER, e,
                    "copy attachment failed. src: %s", uri);
        } catch (Exception e) {
            Logger2.error(Logger2.LogCategory.WRITER, e,
                    "copy failed with unknown cause, src: %s", uri);
        } finally {
            IOUtils.closeQuietly(input);
        }
        return persistUri;
    }

    private void loadPrefill() {
        // Only types 9 and 10 with a prefill intent go on. Both get the feedback log, and type 10
        // also gets the screenshot and the listed messages.
        if (!ComposeArgs.isAttachmentType(draft.getType()) || prefill == null) {
            return;
        }

        Attachment feedbackLog = attachmentManager.loadFeedbackLog();
        if (feedbackLog != null) {
            addAttachment(feedbackLog);
        }
        if (draft.getType() == 10) {
            Attachment screenshot = attachmentManager.loadCachedFile(prefill.screenshotId);
            if (screenshot != null) {
                addAttachment(screenshot);
            }
            Attachment messageAttachment = attachmentManager.loadMessages(prefill.messageIds);
            if (messageAttachment != null) {
                addAttachment(messageAttachment);
            }
        }

        // Called from the background. Its post is queued after the addAttachment posts above, so
        // the redraw runs after those insertions.
        refreshUi();
    }

    private void runOnUiThread(Runnable runnable) {
        AndroidPlatform.getInstance().post(runnable);
    }

    private void runOnBackground(final Runnable runnable) {
        TaskExecutor.executeSerial(runnable, TaskPriority.UI);
    }

    private void refreshUi() {
        // Posts even when already on the main thread, so the redraw and syncSelection run after
        // the current work finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.showDraft(draft);
                    syncSelection();
                }
            }
        });
    }
}
