/*
 * Shows one fully opened message in the conversation reader: header, web-rendered body, file and
 * voice attachment grids, meeting invitation, encryption, signature and sensitivity notices, and
 * download, retry and show-pictures actions. onItem binds a MessageItem and registers as its
 * listener. Item callbacks and render errors funnel into bindMessage, which refreshes every child
 * view from the item. When asked to, it also cancels the previous MessageRenderer2 and hands a new
 * one to the MessageViewDelegate. The web view reports back through the Container and Delegate
 * callbacks, which store content height, image and quote state on the item. setDelegate must be
 * called before an item is bound, since bindMessage calls the delegate without a null check.
 */
package com.eldaren.email.ui.reader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.codec.TextUtils2;
import com.eldaren.email.mailutil.MailHelper;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.grid.view.AttachmentGridView;
import com.eldaren.email.ui.new_reader.render.MessageRenderer;
import com.eldaren.email.ui.new_reader.render.MessageRenderer2;
import com.eldaren.email.ui.reader.block.BaseItem;
import com.eldaren.email.ui.reader.block.MessageItem;
import com.eldaren.email.ui.reader.multiple.ConversationMultiView;
import com.eldaren.email.ui.reader.multiple.MessageBodyView;
import com.eldaren.email.ui.reader.multiple.MessageWebView;
import com.eldaren.email.widget.MessageInfoView;

public class MessageView extends FrameLayout implements View.OnClickListener,
    MessageItem.MessageItemListener, MessageWebView.Container, MessageWebView.Delegate,
    MessageEncryptionView.MessageEncryptionDelegate, TypedItemCallback<MessageItem> {
    /**
     * Callbacks to the host: onRendererReady receives each new render task, onRenderingDone comes
     * at the end of every bind, and onContentChanged after a certificate install request.
     */
    public interface MessageViewDelegate extends MessageHeaderView.HeaderDelegate {
        void onRendererReady(MessageRenderer2 task);

        void onContentChanged();

        void onRenderingDone();
    }

    private MessageWebView webView;
    private MessageViewDelegate delegate;
    private TextView showPicturesText;
    private TextView downloadBodyText;
    private TextView retryDownloadText;
    private MessageHeaderView headerView;
    private MessageBodyView bodyView;
    private ConversationMultiView parentView;
    private AttachmentGridView attachments;
    private AttachmentGridView voiceAttachments;
    private BorderView borderView;
    private MessageEncryptionView encryptionView;
    private MessageSignatureView signatureView;
    private MessageItem messageItem;
    private MeetingInvitationView meetingView;
    private View meetingSplitLine;
    /**
     * Render task from the last refreshing bind; cancelled before it is replaced and in destroy.
     */
    private MessageRenderer2 renderTask;
    private MessageInfoView sensitivityView;
    public MessageView(Context context) {
        this(context, null);
    }

    public MessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setParentView(ConversationMultiView parent) {
        parentView = parent;
    }

    /**
     * Re-syncs the body container with the item: the web view counts as current only when its
     * loaded message id equals this message's id, and showContent gets the item's last stored
     * content height together with that flag. The fetch indicator follows the item's downloading
     * state.
     */
    public void updateBodyState() {
        int position = messageItem.getLastPosition();
        boolean requireReload = webView.getLoadedMessageId() != messageItem.getThread().getId2().longValue();

        boolean isBodyFetching = messageItem.isDownloading();
        bodyView.setFetchState(isBodyFetching);
        bodyView.showContent(position, !requireReload);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (isInEditMode()) {
            return;
        }
        ((BaseItem)messageItem).setPosition(getHeight());
    }

    /**
     * The body's top inside this view, which is the height of everything stacked above it.
     */
    public int getHeaderHeight() {
        return bodyView.getTop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) {
            return;
        }
        encryptionView = ViewUtils.findChildView(this, R.id.encryption_view);
        signatureView = ViewUtils.findChildView(this, R.id.signature_view);
        sensitivityView = ViewUtils.findChildView(this, R.id.message_sensitivity_view);
        meetingView = ViewUtils.findChildView(this, R.id.invitation_view);
        meetingSplitLine =  ViewUtils.findChildView(this, R.id.meeting_split_line);
        downloadBodyText = ViewUtils.findChildView(this, R.id.download_body);
        downloadBodyText.setOnClickListener(this);
        showPicturesText = ViewUtils.findChildView(this, R.id.show_pictures);
        showPicturesText.setOnClickListener(this);
        retryDownloadText = ViewUtils.findChildView(this, R.id.retry_download);
        retryDownloadText.setOnClickListener(this);
        bodyView = ViewUtils.findChildView(this, R.id.multi_webview_window);
        webView = ViewUtils.findChildView(this, R.id.messageWebView);
        webView.setContainer(this);
        webView.setDelegate(this);
        voiceAttachments = ViewUtils.findChildView(this, R.id.voice_attachments);
        attachments = ViewUtils.findChildView(this, R.id.attachments);
        headerView = ViewUtils.findChildView(this, R.id.message_header_main_container);
        borderView = ViewUtils.findChildView(this, R.id.message_border);
    }

    /**
     * Refreshes the header, then recomputes which security notice shows.
     */
    public void refreshHeader(boolean forceUpdate) {
        headerView.refreshHeader(forceUpdate);
        updateSecurityViews();
    }

    @Override
    public void onClick(View v) {
        // Download and retry both request the body download; they differ only in the tracked
        // event.
        switch (v.getId()) {
            case R.id.show_pictures:
                AnalyticsTracker.trackEvent(getContext(), "reader_ops", "click_show_inline_picture");
                showInlinePictures();
                break;

            case R.id.download_body:
                AnalyticsTracker.trackEvent(getContext(), "reader_ops", "click_download_body");
                messageItem.requestDownload();
                break;

            case R.id.retry_download:
                AnalyticsTracker.trackEvent(getContext(), "reader_ops", "click_retry_download_message");
                messageItem.requestDownload();
                break;
        }
    }

    /**
     * Unblocks images in the loaded page, clears the item's can-download flag, starts fetching
     * pending attachments, then re-evaluates the show-pictures action.
     */
    private void showInlinePictures() {
        webView.unblockImages();
        messageItem.setCanDownload(false);
        messageItem.downloadPendingAttachments();
        updatePicturesButton();
    }

    /**
     * Show-pictures visibility follows the item's isRetryVisible.
     */
    private void updatePicturesButton() {
        if (messageItem.isRetryVisible()) {
            showPicturesText.setVisibility(View.VISIBLE);
        } else {
            showPicturesText.setVisibility(View.GONE);
        }
    }

    /**
     * The download action shows while the item is waiting, labelled with the formatted body size;
     * the retry action shows while it has failed, with the item's retry text. The two are checked
     * separately, so both can show at once.
     */
    private void updateDownloadViews() {
        if (messageItem.isWaiting()) {
            int bodySize = messageItem.getBodySize();
            String sizeText = ViewUtils.formatFileSize(getContext(), bodySize);
            String downloadText = getContext().getString(R.string.message_view_download_body_action, sizeText);
            if (bodySize <= 0) {
                // Drop the "(size)" suffix when the size is unknown
                int idxFrom = downloadText.lastIndexOf('(');
                // The text is cut only at a '(' after the first character; with none, or one at
                // index 0, it stays whole.
                if (idxFrom > 0) {
                    downloadText = downloadText.substring(0, idxFrom);
                }
            }
            downloadBodyText.setText(downloadText);
            downloadBodyText.setVisibility(View.VISIBLE);
        } else {
            downloadBodyText.setVisibility(View.GONE);
        }

        if (messageItem.isFailed()) {
            retryDownloadText.setText(messageItem.getRetryTextRes());
            retryDownloadText.setVisibility(View.VISIBLE);
        } else {
            retryDownloadText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemChanged() {
        bindMessage(false);
    }

    @Override
    public void onBodyChanged() {
        bindMessage(true);
    }

    @Override
    public void onSecurityUpdated(String address, boolean showPictures, int securityMode) {
        new RenderMessageTask(address, showPictures, securityMode).execute();
    }

    @Override
    public void onRefresh() {
        bindMessage(true);
    }

    @Override
    public void onAttachmentAdded(EmailSummary attachment) {
        if (Objects.equal(messageItem.getThread(), attachment.getMessage())) {
            webView.loadInlineImage(attachment);
        }
    }

    public MessageWebView getMessageWebView() {
        return webView;
    }

    public void setDelegate(MessageViewDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onItem(MessageItem item) {
        if (item == null) {
            return;
        }

        if (item != messageItem) {
            if (messageItem != null) {
                messageItem.removeListener(this);
            }
            messageItem = item;
            messageItem.addListener(this);
            if (!item.getThread().isLoaded()
                && !item.isWaiting()
                && !item.isFailed()) {
                messageItem.requestDownload();
            }
            bindMessage(true);
        } else {
            if (messageItem.getThread().isLoaded()
                && messageItem.getThread().isProtected()) {
                bindMessage(true);
                refreshHeader(true);
            }
        }
    }

    /**
     * Fills every child view from the item; the encryption and signature notices are hidden first
     * and updateSecurityViews then shows the one that applies.
     */
    private void bindMessage(boolean shouldRefresh) {
        if (messageItem == null) {
            return;
        }

        updateBodyState();

        headerView.bindData(messageItem);
        encryptionView.setVisibility(View.GONE);
        signatureView.setVisibility(View.GONE);
        headerView.setMessageHeaderViewDelegate(delegate);

        voiceAttachments.setAdapter(messageItem.getInlineAdapter());
        attachments.setAdapter(messageItem.getFileAdapter());
        updateAttachmentVisibility();
        updateDownloadViews();
        updatePicturesButton();
        updateMeetingVisibility((MeetingInvitationView.MeetingInvitationDelegate)messageItem);

        borderView.setBorderState(messageItem.getState());

        updateSecurityViews();

        // With shouldRefresh, the previous render task is cancelled before a new one is created,
        // so only one renderer writes to the web view; the delegate receives it before
        // onRenderingDone.
        if (shouldRefresh) {
            if (renderTask != null) {
                renderTask.cancel();
            }
            renderTask = createRenderTask();
            delegate.onRendererReady(renderTask);
        }

        // Called on every bind, whether or not a new render was started.
        delegate.onRenderingDone();
    }

    /**
     * One-off render of a given HTML string: formats it off the UI thread and loads the result
     * into the web view.
     */
    private class RenderMessageTask extends BackgroundTask<Void, Void, String> {
        private final String html;
        private final boolean showImages;
        private final int displayMode;

        private RenderMessageTask(String html, boolean showImages, int displayMode) {
            this.html = html;
            this.showImages = showImages;
            this.displayMode = displayMode;
        }

        @Override
        protected String doInBackground(Void... params) {
            String text;
            // Produces null when no item is bound or no context is available.
            if (messageItem == null || getContext() == null) {
                text = null;
            } else {
                // The string is formatted with the image flag and mode, then wrapped into the page
                // with the empty-message text, the details and can-download flags, and the
                // subject, all taken from the bound item.
                String formattedHtml = MessageRenderer.getInstance(getContext()).formatBody(html, showImages, displayMode);
                text = MessageRenderer.getInstance(getContext())
                    .buildTextHtml(getContext(), formattedHtml, MessageRenderer.RenderBuilder.getEmptyMessageText(getMessage()),
                        messageItem.isDetailsVisible(), messageItem.isCanDownload(), messageItem.getThread().getSubject());
            }
            return text;
        }

        @Override
        protected void onPostExecute(String text) {
            if (webView != null) {
                // The page is loaded under the message id; nothing is loaded when that id is null.
                Long id = messageItem.getThread().getId2();
                if (id != null) {
                    webView.loadMessage(text, id, true);
                }
            }
        }

    }

    /**
     * Builds the renderer for the bound message: inline images follow isCanDownload and remote
     * images follow isDetailsVisible.
     */
    private MessageRenderer2 createRenderTask() {
        MessageRenderer2 task = new MessageRenderer2(getContext(), messageItem.getThread(), webView);
        task.setInlineImages(messageItem.isCanDownload())
            .setRemoteImages(messageItem.isDetailsVisible())
            .setListener(new MessageRenderer2.RenderListener() {
                @Override
                public void onRenderStage(MessageRenderer2 renderer, MessageRenderer2.RenderStage stage) {
                    switch (stage) {
                        // Once the body is loaded it is stored on the item (Guava's checkNotNull
                        // throws on a null body), translation is re-applied if active, attachments
                        // are refreshed and listeners notified.
                        case LOAD_BODY_FINISHED:
                            messageItem.setBody(Preconditions.checkNotNull(renderer.getBody()));
                            if(messageItem.isTranslated()){
                                messageItem.setTranslated(true, false);
                            }
                            messageItem.refreshAttachments();
                            messageItem.notifyListeners();
                            break;
                    }
                }

                @Override
                public void onRenderError(MessageRenderer2.RenderError error) {
                    switch (error) {
                        // A failed body load rebinds with shouldRefresh false, updating the views
                        // without starting another render.
                        case LOAD_BODY_FAILED:
                            bindMessage(false);
                            break;
                    }
                }
            });
        return task;
    }

    /**
     * Each grid is hidden when its attachment list is empty.
     */
    private void updateAttachmentVisibility() {
        if (messageItem.getFileAttachments().size() == 0) {
            attachments.setVisibility(View.GONE);
        } else {
            attachments.setVisibility(View.VISIBLE);
        }
        if (messageItem.getInlineAttachments().size() == 0) {
            voiceAttachments.setVisibility(View.GONE);
        } else {
            voiceAttachments.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The invitation and its split line are shown together, only when the invitation view accepts
     * the item; the item itself serves as the invitation delegate.
     */
    private void updateMeetingVisibility(MeetingInvitationView.MeetingInvitationDelegate bindMessage){

        if(meetingView.bind(bindMessage)){
            meetingView.setVisibility(View.VISIBLE);
            meetingSplitLine.setVisibility(View.VISIBLE);
        }else{
            meetingView.setVisibility(View.GONE);
            meetingSplitLine.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing before an item is bound. For a protected message whose content is ready, the
     * encryption view replaces the body; otherwise a signed message shows the signature view with
     * the body, and anything else shows just the body. Unprotected messages show just the body.
     */
    private void updateSecurityViews() {
        if (getMessage() != null) {
            if (getMessage().isProtected()) {
                if (MailHelper.isContentReady(getMessage())) {
                    encryptionView.setVisibility(View.VISIBLE);
                    encryptionView.setDelegate(this);
                    signatureView.setVisibility(View.GONE);
                    bodyView.setVisibility(View.GONE);
                } else if (getMessage().isSigned()) {
                    signatureView.bindMessage(messageItem);
                    signatureView.setVisibility(View.VISIBLE);
                    encryptionView.setVisibility(View.GONE);
                    bodyView.setVisibility(View.VISIBLE);
                } else {
                    signatureView.setVisibility(View.GONE);
                    encryptionView.setVisibility(View.GONE);
                    bodyView.setVisibility(View.VISIBLE);
                }
            } else {
                signatureView.setVisibility(View.GONE);
                encryptionView.setVisibility(View.GONE);
                bodyView.setVisibility(View.VISIBLE);
            }
            // Sensitivity 1, 2 and 3 show the personal, private and confidential notice; any other
            // value hides it.
            switch (getMessage().getSensitivity()) {
                case 1:
                    sensitivityView.setInfoText(getContext().getString(R.string.sensitivity_message_info, getContext().getString(R.string.sensitivity_setting_personal)));
                    sensitivityView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    sensitivityView.setInfoText(getContext().getString(R.string.sensitivity_message_info, getContext().getString(R.string.sensitivity_setting_private)));
                    sensitivityView.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    sensitivityView.setInfoText(getContext().getString(R.string.sensitivity_message_info, getContext().getString(R.string.sensitivity_setting_confidential)));
                    sensitivityView.setVisibility(View.VISIBLE);
                    break;
                default:
                    sensitivityView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    @Override
    public void setContentHeight(int height) {
        messageItem.setLastPosition(height);
        bodyView.setWebViewInitHeight(height);
        bodyView.setRendingContent(false);
        bodyView.requestLayout();
    }

    @Override
    public void onScaleChanged(int contentHeight, float scale) {
        bodyView.setWebViewScale(scale);
        bodyView.requestLayout();
    }

    @Override
    public int getContainerTop() {
        return getTop() + bodyView.getTop();
    }

    @Override
    public void onScrollChanged(int offset) {
        getParentView().positionForOffset(offset);
    }

    @Override
    public void setImagesHidden(boolean hidden) {
        com.eldaren.email.sync.model.MessageItem thread = messageItem.getThread();
        if (!hidden) {
            // Keep images hidden while an inline attachment with a content id is still missing
            boolean hasChange = false;
            for(EmailSummary attachment : thread.getAttachments()) {
                if(attachment.isInline() && !TextUtils2.isEmpty(attachment.getContentId()) && !attachment.isDownloaded()) {
                    hasChange = true;
                    break;
                }
            }
            if(hasChange) {
                hidden = true;
            }
        }
        messageItem.setBodyLoaded(hidden);
        updatePicturesButton();
    }

    @Override
    public void setToggleQuoted(boolean state) {
        messageItem.setDetailsVisible(state);
    }

    @Override
    public com.eldaren.email.sync.model.MessageItem getMessage() {
        return messageItem == null ? null : messageItem.getThread();
    }

    @Override
    public void onContentReady() {
        messageItem.ensureAttachments();
    }

    @Override
    public void onInstallCertificate() {
        delegate.onContentChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Called when the adapter is released: stops the pending render, stops following the bound
     * item and frees the web view. The view is not used afterwards.
     */
    public void destroy() {
        if (renderTask != null) {
            renderTask.cancel();
            renderTask = null;
        }
        if (messageItem != null) {
            messageItem.removeListener(this);
        }
        webView.destroy();
    }

    public ConversationMultiView getParentView() {
        return parentView;
    }

    /**
     * Interrupts the web view's running script.
     */
    public void reloadWebContent() {
        webView.interruptScript();
    }
}
