/*
 * Reader row for one message in a conversation. It tracks expansion, whether the full body has
 * downloaded, translation, and the attachments, which are split into an inline list for audio and
 * a file list, each with its own adapter. The constructor registers listeners on the thread, its
 * download task, the body and the AuthorizedIdManager singleton. clearListeners, reached through
 * dispose, unregisters them, so every built item should be disposed when it is dropped. Model
 * events arrive on other callbacks and are relayed as posted runnables to listeners, and every
 * listener must be a MessageItemListener.
 */
package com.eldaren.email.ui.reader.block;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.platform.android.AndroidPlatform;
import com.eldaren.email.platform.security.AuthorizedIdManager;
import com.eldaren.email.platform.security.SmimeProcessor;
import com.eldaren.email.exception.ServerException;
import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageDetails;
import com.eldaren.email.sync.model.MessageListenerAdapter;
import com.eldaren.email.sync.model.Recipient;
import com.eldaren.email.sync.model.SettingsListenerAdapter;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.translate.TranslateCache;
import com.eldaren.email.ui.new_reader.conversation.ConversationAdapter;
import com.eldaren.email.ui.reader.ReaderAdapter;
import com.eldaren.email.ui.reader.widget.MeetingInvitationView;
import com.eldaren.email.ui.reader.widget.MessageHeaderView;
import com.eldaren.email.ui.reader.widget.MessageSignatureView;
import com.eldaren.email.accountsetup.AppRuntime;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ThemeColors;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.contact.MeetingTextFormatter;
import com.eldaren.email.mailutil.MailHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageItem extends BaseItem implements TranslateCache.Callback,
        SmimeProcessor.SmimeErrorListener,
        MeetingInvitationView.MeetingInvitationDelegate,
        MessageHeaderView.HeaderDataSource,
        MessageSignatureView.MessageSource {
    private boolean expanded = false;
    private final Container account;
    private final com.eldaren.email.sync.model.MessageItem thread;
    private final ThreadMessageListener threadListener;
    private final DownloadListener downloadListener;
    private final ParentListener parentListener;
    /**
     * Fixed at construction from isUnsubscribeMessage on the builder's message, and never
     * recomputed.
     */
    private final boolean encrypted;
    /**
     * Chooses between the full MESSAGE layout and MESSAGE_SNIPPET in getType.
     */
    private boolean fullView = false;
    private boolean showSignature;
    private ConversationAdapter inlineAdapter;
    private ReaderAdapter fileAdapter;

    /**
     * Holds one download listener for each attachment id being fetched by
     * downloadPendingAttachments. An entry is removed when its download finishes.
     */
    private final LongSparseArray<AttachmentDownloadListener> childItems = new LongSparseArray<AttachmentDownloadListener>();
    /**
     * Starts at NO_POSITION (-1) until a caller records a position.
     */
    private int lastPosition = RecyclerView.NO_POSITION;
    private List<EmailSummary> inlineAttachments = new ArrayList<EmailSummary>();
    private List<EmailSummary> fileAttachments = new ArrayList<EmailSummary>();
    private boolean bodyLoaded;
    /**
     * A download starts as COMPLETED, WAITING or DOWNLOADING in the constructor. It moves to
     * DOWNLOADING through requestDownload and ends through onDownloadResult.
     */
    private enum DownloadState {
        WAITING, DOWNLOADING, COMPLETED, SMIME_EXCEED_ATTACHMENT_LIMIT, FAILED
    }
    private DownloadState downloadState;
    /**
     * Starts as the opposite of ViewUtils.canCompose, and requestDownload resets it to false.
     */
    private boolean canDownload;

    /**
     * The spans are static, so their colours are read once, when the class loads, and every item
     * shares them.
     */
    private static final ForegroundColorSpan normalSpan = new ForegroundColorSpan(ThemeColors.getSecondaryTextColor());
    private static final ForegroundColorSpan placeholderSpan = new ForegroundColorSpan(ThemeColors.getTertiaryTextColor());

    /**
     * The thread is required by the constructor, and context, account and message are checked in
     * build. Fold state defaults to FOLD. No Builder method sets fullView, so built items start
     * as snippets.
     */
    public static class Builder {
        private MessageDetails message;
        private FoldState foldState = FoldState.FOLD;
        private com.eldaren.email.sync.model.MessageItem thread;
        private boolean expanded = false;
        private Context context;
        private boolean fullView = false;
        private Container account;
        private boolean showSignature = false;

        public Builder(com.eldaren.email.sync.model.MessageItem thread) {
            this.thread = Preconditions.checkNotNull(thread);
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAccount(Container account) {
            this.account = Preconditions.checkNotNull(account);
            return this;
        }

        public Builder setMessage(MessageDetails message) {
            this.message = Preconditions.checkNotNull(message);
            return this;
        }

        public Builder setExpanded(boolean expanded) {
            this.expanded = expanded;
            return this;
        }

        public Builder setFoldState(FoldState foldState) {
            this.foldState = foldState;
            return this;
        }

        public Builder setShowSignature(boolean showSignature) {
            this.showSignature = showSignature;
            return this;
        }

        public MessageItem build() {
            Preconditions.checkNotNull(context, "Call setContext() before call build()");
            Preconditions.checkNotNull(account, "Call setContextAccount() before call build()");
            Preconditions.checkNotNull(message, "Call setMessageThread() before call build()");

            return new MessageItem(this);
        }
    }

    private MessageItem(Builder builder) {
        this.thread = builder.thread;
        // The thread and download-task listeners are registered before any other field is set, and
        // clearListeners removes both.
        threadListener = new ThreadMessageListener(thread);
        thread.onAdded(threadListener);
        downloadListener = new DownloadListener();
        thread.addTaskListener(downloadListener);
        parentListener = new ParentListener();
        account = builder.account;
        encrypted = MeetingTextFormatter.isUnsubscribeMessage(builder.message);
        expanded = true;
        Context context = builder.context;
        inlineAdapter = new ConversationAdapter(context);
        fileAdapter = new ReaderAdapter(context);

        // Example: a thread that is not loaded but passes isSendable starts as WAITING, so
        // isWaiting is true and isRetryVisible is false.
        if (thread.isLoaded()) {
            downloadState = DownloadState.COMPLETED;
        } else if (ViewUtils.isSendable(getThread())) {
            downloadState = DownloadState.WAITING;
        } else {
            downloadState = DownloadState.DOWNLOADING;
        }

        // The builder's expanded value replaces the true set a few lines above.
        setState(builder.foldState);
        this.expanded = builder.expanded;
        setBodyLoaded(false);
        canDownload = !ViewUtils.canCompose(thread);
        fullView = builder.fullView;
        showSignature = builder.showSignature;
        // The singleton keeps a reference to the most recently built item until clearListeners
        // removes it.
        AuthorizedIdManager.getInstance().setErrorListener(this);
    }

    @Override
    public ItemType getType() {
        return fullView ? ItemType.MESSAGE : ItemType.MESSAGE_SNIPPET;
    }

    @Override
    public com.eldaren.email.sync.model.MessageItem getThread() {
        return thread;
    }

    /**
     * Runs on dispose. After the base set is cleared, it drops the body, thread and download
     * listeners, detaches each pending attachment listener and leaves the AuthorizedIdManager.
     */
    @Override
    public void clearListeners() {
        super.clearListeners();

        if(body != null) {
            body.onRemoved(parentListener);
        }
        thread.onRemoved(threadListener);
        thread.removeTaskListener(downloadListener);
        // detach does not empty childItems, so later calls find the same entries again.
        for (int i = 0; i < childItems.size(); i++) {
            long key = childItems.keyAt(i);
            childItems.get(key).detach();
        }
        AuthorizedIdManager.getInstance().removeListener(this);
    }

    /**
     * Listeners are notified even when the state does not change.
     */
    public void setExpanded(boolean newState) {
        if (expanded != newState) {
            expanded = newState;
        }
        notifyListeners();
    }

    /**
     * The guard stops a second request while a download is running. From COMPLETED, WAITING or a
     * failed state, a new full-body request is made. Listeners are notified before the request
     * starts, so they see DOWNLOADING and canDownload false.
     */
    public void requestDownload() {
        if (downloadState != DownloadState.DOWNLOADING) {
            downloadState = DownloadState.DOWNLOADING;
            canDownload = false;
            notifyListeners();
            thread.requestFullBody(true);
        }
    }

    /**
     * On success, the hidden attachments are fetched next. A ServerException becomes the S/MIME
     * attachment-limit state, and any other error becomes FAILED. isFailed is true for both of
     * these states.
     */
    private void onDownloadResult(Task.TaskResult result) {
        if (result.isSuccess()) {
            downloadState = DownloadState.COMPLETED;
            downloadPendingAttachments();
        } else if (result.getError() instanceof ServerException) {
            downloadState = DownloadState.SMIME_EXCEED_ATTACHMENT_LIMIT;
        } else {
            downloadState = DownloadState.FAILED;
        }
        notifyListeners();
    }

    @Override
    public void addListener(ItemChangeListener listener) {
        // Any other listener type throws IllegalStateException, which lets the notify methods
        // below cast every listener to MessageItemListener.
        Preconditions.checkState(listener instanceof MessageItemListener);
        super.addListener(listener);
    }

    @Override
    public void removeListener(ItemChangeListener listener) {
        Preconditions.checkState(listener instanceof MessageItemListener);
        super.removeListener(listener);
    }

    /**
     * Like notifyListeners, the set is read when the posted runnable runs, not when it is posted.
     */
    private void notifyBodyChanged() {
        AndroidPlatform.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (ItemChangeListener listener : getListeners()) {
                    ((MessageItemListener) listener).onBodyChanged();
                }
            }
        });
    }

    private void notifyRefresh() {
        AndroidPlatform.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (ItemChangeListener listener : getListeners()) {
                    ((MessageItemListener) listener).onRefresh();
                }
            }
        });
    }

    private void notifyAttachmentAdded(final EmailSummary attachment) {
        AndroidPlatform.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (ItemChangeListener listener : getListeners()) {
                    ((MessageItemListener) listener).onAttachmentAdded(attachment);
                }
            }
        });
    }

    /**
     * Only changes what getType returns. No listener is told.
     */
    public void setFullView(boolean fullView) {
        this.fullView = fullView;
    }

    public boolean isSigned() {
        return this.thread.isSigned();
    }

    @Override
    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean hasAttachments() {
        return this.thread.hasAttachments();
    }

    public int getBodyLength() {
        return MeetingTextFormatter.getAttendanceStatus(thread);
    }

    /**
     * Newlines become spaces, so "Hi\nthere" shows as "Hi there". A null or empty snippet gets a
     * placeholder in the tertiary colour, which is the encrypted-message text when the thread is
     * signed.
     */
    public Spanned getSnippet() {
        String snippet = this.thread.getSnippet();
        snippet = snippet != null ? snippet.replace('\n', ' ') : "";
        if (!TextUtils2.isEmpty(snippet)) {
            return ViewUtils.styledText(normalSpan, snippet);
        } else if (this.thread.isSigned()) {
            return ViewUtils.styledText(placeholderSpan, AppRuntime.getResources().getString(R.string.mainlist_encrypt_message));
        } else {
            return ViewUtils.styledText(placeholderSpan, AppRuntime.getResources().getString(R.string.mainlist_empty_snippet));
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isFlagged() {
        return MeetingTextFormatter.isToCurrentUser(thread);
    }

    public boolean isImportant() {
        return MeetingTextFormatter.isCcCurrentUser(thread);
    }

    @Override
    public Container getAccount() {
        return account;
    }

    /**
     * Details mode shares its flag with showSignature, so setDetailsExpanded and the builder's
     * setShowSignature set the same state.
     */
    @Override
    public boolean isDetailsMode() {
        return showSignature;
    }

    @Override
    public void setDetailsExpanded(boolean expanded) {
        showSignature = expanded;
    }

    /**
     * With translation on and no body set, nothing happens. showOriginal chooses translateMessage
     * over fetchTranslation. Turning translation off clears the thread flag and asks listeners to
     * refresh.
     */
    @Override
    public void setTranslated(boolean translated, final boolean showOriginal) {
        if (translated) {
            if (body != null) {
                if (showOriginal) {
                    TranslateCache.translateMessage(getThread(), body, isDetailsVisible(), this);
                } else {
                    TranslateCache.fetchTranslation(getThread(), body, this);
                }
            }
        } else {
            thread.setTranslated(false);
            notifyRefresh();
        }
    }

    @Override
    public boolean isTranslated() {
        return thread.isTranslated();
    }

    /**
     * Stays null until setBody is called, so translation requests and body listener removal are
     * skipped until then.
     */
    private Recipient body;
    private boolean detailsVisible = false;

    @Override
    public Recipient getTranslation() {
        return body;
    }

    /**
     * The previous body's listener is removed first so only the current body reports changes. A
     * null body fails at onAdded.
     */
    public void setBody(Recipient body) {
        if(this.body != null) {
            this.body.onRemoved(parentListener);
        }
        this.body = body;
        this.body.onAdded(parentListener);
    }


    /**
     * Relays the body's onRemoved callback to listeners as a body change.
     */
    private class ParentListener extends SettingsListenerAdapter {

        ParentListener() {
            super(null);
        }

        @Override
        public void onRemoved(Recipient body) {
            notifyBodyChanged();
        }
    }

    /**
     * Starts at 0 and is only stored, read and written through getResponse and setResponse.
     */
    private int displayMode = 0;
    @Override
    public int getResponse() {
        return displayMode;
    }

    @Override
    public void setResponse(int mode) {
        displayMode = mode;
    }

    @Override
    public void onMessage(String msg) {
        // do nothing
    }

    /**
     * A successful text result is followed by a fetch of the translation, as long as a body is
     * set.
     */
    @Override
    public void onTextResult(boolean success, String data) {
        if(body != null && success) {
            TranslateCache.fetchTranslation(getThread(), body, this);
        }
    }

    @Override
    public void onFullResult(boolean success, String data, boolean patternMatch, int messageId) {
        // The thread's translated flag follows the result even on failure. Only success reaches
        // listeners, with messageId passed as their style argument.
        thread.setTranslated(success);
        if (success) {
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    for (ItemChangeListener listener : getListeners()) {
                        ((MessageItemListener) listener).onSecurityUpdated(data, patternMatch, messageId);
                    }
                }
            });
        }
    }

    @Override
    public void onDone() {
        // Both the body-changed and the general change notices are sent only once MailHelper
        // reports the content ready. Otherwise the callback is ignored.
        if (MailHelper.isContentReady(thread)) {
            notifyBodyChanged();
            notifyListeners();
        }
    }

    public boolean isCanDownload() {
        return canDownload;
    }

    public void setCanDownload(boolean canDownload) {
        this.canDownload = canDownload;
    }

    public boolean isWaiting() {
        return downloadState == DownloadState.WAITING;
    }

    public boolean isDownloading() {
        return downloadState == DownloadState.DOWNLOADING;
    }

    public boolean isFailed() {
        return downloadState == DownloadState.FAILED
                || downloadState == DownloadState.SMIME_EXCEED_ATTACHMENT_LIMIT;
    }

    /**
     * The attachment-limit state has its own message. Every other state uses the generic retry
     * text.
     */
    public int getRetryTextRes() {
        if (downloadState == DownloadState.SMIME_EXCEED_ATTACHMENT_LIMIT) {
            return R.string.message_view_smime_exceed_attachment_limit;
        }
        return R.string.message_view_retry_download_message;
    }

    /**
     * Example: while DOWNLOADING, this is false, because requestDownload set canDownload to false.
     * It becomes true only once canDownload is set again and the body is marked loaded.
     */
    public boolean isRetryVisible() {
        return !isWaiting() && !isFailed() && canDownload && bodyLoaded;
    }

    /**
     * Every listener added to a MessageItem must implement this, because addListener checks the
     * type and each notify method casts to it.
     */
    public interface MessageItemListener extends ItemChangeListener{
        void onBodyChanged();
        void onRefresh();
        void onAttachmentAdded(EmailSummary attachment);
        void onSecurityUpdated(String message, boolean patternMatched, int style);
    }

    /**
     * Attachment changes are posted, so the lists and adapters change in the posted runnable and
     * not in the thread's callback.
     */
    private class ThreadMessageListener extends MessageListenerAdapter {
        private ThreadMessageListener(com.eldaren.email.sync.model.MessageItem messageItem) {
            super(messageItem);
        }

        @Override
        public void onItemRemoved(com.eldaren.email.sync.model.MessageItem messageItem) {
            notifyListeners();
        }

        @Override
        public void onSummaryAdded(final EmailSummary attachment) {
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    addAttachment(attachment);
                }
            });
        }

        @Override
        public void onSummaryRemoved(final EmailSummary attachment) {
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    removeAttachment(attachment);
                }
            });
        }
    }

    /**
     * Progress is ignored. A retry change notifies only when retried is true, and a finished task
     * goes to onDownloadResult.
     */
    private class DownloadListener extends BaseTaskListener{

        @Override
        public void onAdded() {
            notifyListeners();
        }

        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onStarted() {
            notifyListeners();
        }

        @Override
        public void onFinished(Task.TaskResult result) {
            onDownloadResult(result);
        }

        @Override
        public void onRetryChanged(boolean retried) {
            if(retried){
                notifyListeners();
            }
        }
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(int position) {
        this.lastPosition = position;
    }

    public boolean isDetailsVisible() {
        return detailsVisible;
    }

    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
    }

    /**
     * For a local mailbox, this is the thread's own size. Otherwise it is the body recipient's
     * rank, or 0 when the thread has no body.
     */
    public int getBodySize() {
        int size;
        if (thread.getMailbox().isLocal()) {
            size = thread.getSize();
        } else {
            Recipient threadBody = null;
            if (thread.hasBody()) {
                threadBody = thread.getRecipient();
            }
            size = threadBody == null ? 0 : threadBody.getRank();
        }

        return size;
    }

    public void setBodyLoaded(boolean loaded) {
        this.bodyLoaded = loaded;
    }

    /**
     * Partial attachments are skipped. Audio ones always go to the inline list (its adapter plays
     * them). File ones are added only if not hidden. contains() keeps an attachment from being listed twice.
     */
    private void addAttachment(EmailSummary attachment) {
        if (!AttachmentUtils.isNotPartial(attachment)) {
            return ;
        }

        if (attachment.isAudio()) {
            if (!inlineAttachments.contains(attachment)) {
                inlineAttachments.add(attachment);
                inlineAdapter.setAttachments(inlineAttachments);
            }
        } else {
            if(!attachment.isHidden() && !fileAttachments.contains(attachment)) {
                fileAttachments.add(attachment);
                fileAdapter.setAttachments(fileAttachments);
            }
        }
    }

    /**
     * Unlike addAttachment, this does no partial or hidden check. The adapter is always updated,
     * even when the attachment was not in the list.
     */
    private void removeAttachment(EmailSummary attachment) {
        if(attachment.isAudio()) {
            inlineAttachments.remove(attachment);
            inlineAdapter.setAttachments(inlineAttachments);
        } else {
            fileAttachments.remove(attachment);
            fileAdapter.setAttachments(fileAttachments);
        }
    }

    /**
     * Runs only when ViewUtils.canCompose holds for the thread, the same check whose opposite set
     * canDownload in the constructor.
     */
    public void ensureAttachments() {
        if(ViewUtils.canCompose(thread)) {
            downloadPendingAttachments();
        }
    }

    /**
     * Only hidden attachments that are not downloaded and can download are handled. At most one
     * listener is registered per attachment id, but download(false) is called again on each pass,
     * even when a listener already exists.
     */
    public void downloadPendingAttachments() {
        for (EmailSummary attachment : thread.getAttachments()) {
            if (attachment.isHidden() && !attachment.isDownloaded()) {
                if (attachment.canDownload()) {
                    if (childItems.get(attachment.getId2()) == null) {
                        AttachmentDownloadListener listener = new AttachmentDownloadListener(attachment);
                        childItems.put(attachment.getId2(), listener);
                        attachment.addListener(listener);
                    }
                    attachment.download(false);
                }
            }
        }
    }

    /**
     * Tracks a single attachment download started by downloadPendingAttachments and ignores every
     * event except completion.
     */
    private class AttachmentDownloadListener extends BaseTaskListener {
        private final EmailSummary attachment;

        AttachmentDownloadListener(EmailSummary attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onAdded() {

        }

        @Override
        public void onProgress(long current, long total) {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onFinished(final Task.TaskResult result) {
            // The cleanup and notices run in a posted runnable. A failed download only removes the
            // listener, so the next downloadPendingAttachments call registers it again.
            AndroidPlatform.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    attachment.removeListener(AttachmentDownloadListener.this);
                    childItems.remove(attachment.getId2());
                    if (result.isSuccess()) {
                        notifyAttachmentAdded(attachment);
                        notifyListeners();
                    }
                }
            });
        }

        @Override
        public void onRetryChanged(boolean retried) {

        }

        /**
         * Unhooks from the attachment only. The childItems entry is left for the caller.
         */
        private void detach() {
            attachment.removeListener(this);
        }
    }

    /**
     * Returns the live list, but refreshAttachments swaps in new lists, so a list fetched before a
     * refresh no longer follows later changes.
     */
    public List<EmailSummary> getFileAttachments() {
        return fileAttachments;
    }

    public List<EmailSummary> getInlineAttachments() {
        return inlineAttachments;
    }

    public ConversationAdapter getInlineAdapter() {
        return inlineAdapter;
    }

    public ReaderAdapter getFileAdapter() {
        return fileAdapter;
    }

    /**
     * Rebuilds both lists from scratch. Signed threads use their summaries once loaded and use
     * nothing before that, and unsigned threads use their attachments. Partial attachments are
     * skipped, audio goes inline, and hidden file attachments are dropped. Both adapters are then
     * given the new lists.
     */
    public void refreshAttachments() {
        Collection<EmailSummary> attachments = new ArrayList<EmailSummary>(getThread().isSigned() ?
                (getThread().isLoaded() ? getThread().getSummaries() : new ArrayList<EmailSummary>())
                : getThread().getAttachments());

        inlineAttachments = new ArrayList<EmailSummary>(attachments.size());
        fileAttachments = new ArrayList<EmailSummary>(attachments.size());

        for (EmailSummary attachment : attachments) {
            if (!AttachmentUtils.isNotPartial(attachment)) {
                continue;
            }

            if (attachment.isAudio()) {
                inlineAttachments.add(attachment);
            } else {
                if (!attachment.isHidden()) {
                    fileAttachments.add(attachment);
                }
            }
        }
        inlineAdapter.setAttachments(inlineAttachments);
        fileAdapter.setAttachments(fileAttachments);
    }
}
