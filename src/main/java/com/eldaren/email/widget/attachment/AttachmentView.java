/*
 * Shows one email attachment as a tile with a type icon or an image cover, the file name, the
 * size, the download state and a progress chart, and turns taps into download, cancel or open
 * actions. Binding stores the attachment and redraws only when the font size, the attachment id or
 * the download flags have changed, or when an image cover must be loaded again. While the view is
 * attached and async, a task listener on the attachment posts its callbacks to a main-thread
 * handler, and those posts drive applyState. Detaching removes the listener and any pending posts,
 * and marks the view so that it rebinds on its next attach.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.eldaren.himail.R;

import com.eldaren.email.imagecache.ImageCache;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.Defaults;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.sync.model.MessageItem;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.base.Breadcrumb;
import com.eldaren.email.ui.cache.ImageWorker;
import com.eldaren.email.ui.cache.RecyclingImageView;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;
import com.eldaren.email.ui.gallery.ImageGalleryActivity;
import com.eldaren.email.ui.message.ContextLookup;
import com.eldaren.email.ui.new_reader.ReaderActivity;
import com.eldaren.email.ui.reader.widget.AttachmentChartView;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ShareAttachmentHelper;
import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.helper.FontScaleManager;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ProgressCounter;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.mime2.MimeTypes;
import com.eldaren.email.sync.model.MailStore;
import com.eldaren.email.sync.model.Folder;
import com.eldaren.email.model.MailMessage;
import com.eldaren.email.widget.webimage.WebImageView;

/**
 * Subclasses supply two things: isAsync, which chooses between live download tracking and a plain
 * size label, and isInRecyclerView, which chooses the layout params type that init sets.
 */
public abstract class AttachmentView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Creation-time geometry: width and height become the view's layout params, and compact turns
     * on the scaled icon and text sizes from AttachmentSizes.
     */
    public static class ViewSpec {
        public int width;
        public int height;
        public boolean compact;
    }

    /**
     * Bind payload; messageId defaults to -1 and is stored alongside the attachment for later
     * rebinds and for the gallery intent.
     */
    public static class AttachmentInfo {
        public EmailSummary attachment;
        public long messageId = -1L;
    }

    /**
     * PENDING, STARTED and DOWNLOADING count as in progress when compared with the attachment's
     * downloading flag; DOWNLOADED is compared with its downloaded flag.
     */
    public enum DownloadState {
        NOT_SAVED, PENDING, STARTED, DOWNLOADING, DOWNLOADED
    }

    /**
     * Last state shown; onAttachmentClick reads it to choose between cancel, download and open.
     */
    protected DownloadState downloadState = DownloadState.NOT_SAVED;

    protected WebImageView thumbnail;
    protected RecyclingImageView coverImage;
    protected View coverFrame;
    protected TextView nameView;
    protected TextView stateView;
    protected TextView sizeView;
    protected AttachmentChartView progressChart;
    protected ImageView downloadIcon;
    protected View selectView;
    protected FrameLayout rootContainer;

    protected EmailSummary attachment;
    private long messageId = -1;

    /**
     * The label is reformatted only when the attachment's size differs from sizeLabelValue, which
     * starts at -1.
     */
    private String sizeLabel = "";
    private long sizeLabelValue = -1;

    /**
     * Set on detach and cleared on reattach or rebind, so a view that is detached and attached
     * again re-runs updateAttachment with its stored attachment.
     */
    private boolean needsReattach = false;

    /**
     * Created once and reused; it removes itself after the first layout change it sees.
     */
    private OnLayoutChangeListener layoutListener;

    protected AnimationDrawable selectAnimation;
    private boolean matchWidth;
    /**
     * True from a cancel request until the task's finish callback; while it is set, applyState
     * shows the cancelling text whatever the state.
     */
    private boolean cancelling;

    private boolean isImage;

    /**
     * Font size seen at the last bind; a different value on the next bind forces a full redraw.
     */
    protected FontScaleManager.FontSize networkState = null;
    protected boolean compact;
    /**
     * True when the latest touch event on this view was ACTION_CANCEL.
     */
    protected boolean cancelled;

    protected AttachmentView(Context context) {
        super(context);
    }

    public AttachmentView(Context context, ViewSpec spec, boolean matchWidth) {
        this(context);
        int width = spec.width;
        int height = spec.height;
        this.matchWidth = matchWidth;
        this.compact = spec.compact;
        init(width, height);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Runs on API level 23 only: the animated background is swapped for its final frame as a
        // plain drawable, so the selected look no longer depends on the animation running.
        super.onVisibilityChanged(changedView, visibility);
        // show the last frame of the selection animation directly
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M && visibility == VISIBLE && selectView.getVisibility() == VISIBLE
                && selectView.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable background = (AnimationDrawable) selectView.getBackground();
            Drawable frame = background.getFrame(background.getNumberOfFrames() - 1);
            selectView.setBackground(frame);
        }
        // A tile still shown as downloaded whose attachment no longer reports downloaded is
        // redrawn; the listener is started only if none exists, so a second one is not added.
        if (downloadState == DownloadState.DOWNLOADED && attachment != null && visibility == VISIBLE && !attachment.isDownloaded()) {
            if (downloadListener == null && isAsync()) {
                startDownloadListener();
            }
            refreshViews();
        } //in other case, onAttachedToWindow will do the same thing
    }

    /**
     * Inflates the shared layout into this view, then sets layout params of the type its parent
     * uses, since a RecyclerView expects RecyclerView.LayoutParams on its children.
     */
    protected void init(int width, int height) {
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.attachment_view, this, true);
        findViews();
        if (this.isInRecyclerView()) {
            setLayoutParams(new RecyclerView.LayoutParams(width, height));
        } else {
            setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
    }

    protected void findViews() {
        rootContainer = (FrameLayout) ViewUtils.findChildView(this, R.id.root_container);
        thumbnail = (WebImageView) ViewUtils.findChildView(this, R.id.attachment_thumbnail);
        nameView = (TextView) ViewUtils.findChildView(this, R.id.attachment_name);
        stateView = (TextView) ViewUtils.findChildView(this, R.id.attachment_download_state);
        progressChart = (AttachmentChartView) ViewUtils.findChildView(this, R.id.attachment_progress);
        downloadIcon = (ImageView) ViewUtils.findChildView(this, R.id.attachment_download_icon);
        sizeView = (TextView) ViewUtils.findChildView(this, R.id.attachment_size);
        coverImage = (RecyclingImageView) ViewUtils.findChildView(this, R.id.attachment_image_cover);
        coverFrame = ViewUtils.findChildView(this, R.id.attachment_image_cover_frame);
        selectView = ViewUtils.findChildView(this, R.id.attachment_image_select);

        // The view handles its own clicks and long clicks through onClick and onLongClick.
        setOnClickListener(this);
        setOnLongClickListener(this);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                cancelled = (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL;
                // Returning false leaves the event to the normal click and long-click handling.
                return false;
            }
        });
    }

    public void bind(AttachmentInfo info) {
        updateAttachment(info.attachment, info.messageId);
    }

    /**
     * Decides whether a bind needs a redraw. For example, rebinding the same attachment at the
     * same font size with matching flags and a cover already drawn changes nothing; if the cover
     * bitmap was recycled, an image attachment still reloads.
     */
    private void updateAttachment(EmailSummary attachment, long messageId) {
        FontScaleManager.FontSize state = AttachmentSizes.getInstance().getFontSize();
        boolean isFontSizeChanged = state != this.networkState;
        this.networkState = state;
        // The checks run left to right, so isStateChanged only runs with a non-null stored
        // attachment and compares against the previously bound attachment's flags; a stored id
        // equal to Defaults.ZERO_LONG always forces a redraw.
        boolean needsInit = this.attachment == null || isFontSizeChanged || this.attachment.getId().equals(Defaults.ZERO_LONG)
                || !this.attachment.getId().equals(attachment.getId()) || isStateChanged();
        boolean isImage = attachment != null && attachment.isImage();
        // Even when nothing else changed, a downloaded image whose cover is missing or recycled is
        // reloaded.
        boolean reload = needsInit || (isImage && needsCoverLoad());
        if (reload) {
            this.messageId = messageId;
            this.attachment = attachment;
            this.isImage = isImage;
            // The tag is the attachment itself, so code holding the view can find out what it
            // shows.
            setTag(this.attachment);
            this.cancelling = false;
            refreshViews();
            // A bind that redraws also satisfies a pending reattach.
            needsReattach = false;
        }
    }

    // whether the shown state no longer matches the attachment's saved and downloading flags
    private boolean isStateChanged() {
        boolean shouldBeInProgress = this.downloadState == DownloadState.PENDING
                || this.downloadState == DownloadState.STARTED
                || this.downloadState == DownloadState.DOWNLOADING;

        // Example: a tile shown as DOWNLOADED while isDownloaded() is false makes the first XOR
        // true; a tile shown as NOT_SAVED while isDownloading() is true makes the second one true.
        return (this.downloadState == DownloadState.DOWNLOADED) ^ this.attachment.isDownloaded()
                || shouldBeInProgress ^ this.attachment.isDownloading();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-runs the bind check with the stored attachment, redrawing only if something changed
        // while the view was detached.
        if (needsReattach && attachment != null) {
            needsReattach = false;
            updateAttachment(attachment, messageId);
        }
        // The listener is added again on each attach, because onDetachedFromWindow removes it.
        if (isAsync() && attachment != null && !attachment.isDownloaded()) {
            startDownloadListener();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With matchWidth set, the height spec is replaced by an exact spec equal to the offered
        // width, so the tile is square; a 300 px width gives an exactly 300 px height.
        super.onMeasure(widthMeasureSpec, matchWidth ? MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.EXACTLY) : heightMeasureSpec);
    }

    private boolean isRecycledBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // A recycled bitmap can no longer be drawn, so needsCoverLoad treats it the same as
            // having no cover.
            return bitmap != null && bitmap.isRecycled();
        }
        return false;
    }

    private boolean needsCoverLoad() {
        // Only downloaded attachments have a cover to load.
        return attachment != null && attachment.isDownloaded() && (coverImage.getDrawable() == null || isRecycledBitmap(coverImage));
    }

    /**
     * Cancels any pending image load and hides the cover before deciding whether to load it again;
     * non-images and attachments that are not downloaded keep only the type icon. If the cover has
     * no size yet, loading waits for a layout pass, because loadImage is given the target width
     * and height.
     */
    protected void resetCover() {
        ImageWorker.cancelWork(coverImage);
        coverImage.setVisibility(INVISIBLE);
        coverFrame.setVisibility(INVISIBLE);
        coverImage.setImageDrawable(null);
        if (isImage && attachment.isDownloaded()) {
            if (coverImage.getWidth() > 0 && coverImage.getHeight() > 0) {
                loadCover();
            } else {
                if (layoutListener == null) {
                    layoutListener = new OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // The listener removes itself first so it fires once; the load is
                            // posted to a later main-loop turn and checks the size again, since
                            // that pass may still leave it at zero.
                            v.removeOnLayoutChangeListener(this);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    if (coverImage.getWidth() > 0 && coverImage.getHeight() > 0) {
                                        loadCover();
                                    }
                                }
                            });
                        }
                    };
                }
                coverImage.addOnLayoutChangeListener(layoutListener);
            }
        }
    }

    private void loadCover() {
        ContextLookup.requireImageCache(getContext()).loadImage(attachment, coverImage, coverImage.getWidth(), coverImage.getHeight(),
                new ImageWorker.ImageCallback() {
                    @Override
                    public void onLoadFinished(boolean isSuccessful) {
                        // On success the cover replaces the type icon and the colored background;
                        // on failure the icon stays as it was.
                        if (isSuccessful) {
                            coverImage.setVisibility(VISIBLE);
                            coverFrame.setVisibility(VISIBLE);
                            rootContainer.setBackground(null);
                            thumbnail.setVisibility(GONE);
                        }
                    }
                });
    }

    /**
     * Redraws everything from the stored attachment, which must not be null: the icon keyed by
     * extension, the background color from the icon table or att_default, the cover, the name and
     * the size. Views that are not async show only downloaded or not with the plain size; async
     * views pass the state through updateState, which works out the current percent.
     */
    protected void refreshViews() {
        String extension = MimeTypes.getExtension(attachment.getFileName(), attachment.getMimeType());
        String cacheKeyPrefix = ImageCache.attImageName(extension);
        Integer iconBgRes = ImageCache.getInstance().getIconResId(extension);
        thumbnail.loadImage(cacheKeyPrefix);
        thumbnail.setVisibility(VISIBLE);
        rootContainer.setBackgroundResource(iconBgRes == null ? R.color.att_default : iconBgRes);

        resetCover();

        nameView.setText(attachment.getFileName());
        nameView.setVisibility(VISIBLE);
        updateSizeLabel();

        DownloadState state;
        if (attachment.isDownloaded()) {
            state = DownloadState.DOWNLOADED;
        } else {
            state = DownloadState.NOT_SAVED;
        }
        if (!isAsync()) {
            downloadState = state;
            sizeView.setVisibility(VISIBLE);
            sizeView.setText(sizeLabel);
            stateView.setVisibility(GONE);
        } else {
            updateState(state);
        }
        // Runs last so that compact sizes override the ones set in the layout.
        applySizes();
    }

    protected void applySizes() {
        // Only compact views are rescaled; the download icon takes its size from the select-icon
        // table.
        if (compact) {
            AttachmentSizes sizes = AttachmentSizes.getInstance();
            sizes.applyIconSize(thumbnail);
            sizes.applySelectIconSize(downloadIcon);
            sizes.applyNameTextSize(nameView);
            sizes.applyStateTextSize(stateView);
            sizes.applySizeTextSize(sizeView);
        }
    }

    abstract boolean isAsync();

    abstract boolean isInRecyclerView();

    @Override
    protected void onDetachedFromWindow() {
        // Drops the listener, the cover load and any posted state updates, so callbacks that
        // arrive after detaching do nothing to this view; needsReattach is set even when no
        // attachment is bound.
        if (attachment != null) {
            attachment.removeListener(downloadListener);
            ImageWorker.cancelWork(coverImage);
            downloadListener = null;
            handler.removeCallbacksAndMessages(null);
        }
        needsReattach = true;
        super.onDetachedFromWindow();
    }

    private BaseTaskListener downloadListener;
    /**
     * Every listener callback posts to this main-looper handler, so view changes run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each call creates a new listener and registers it on the attachment; the field keeps it so
     * detach can remove it.
     */
    private void startDownloadListener() {
        downloadListener = new BaseTaskListener() {
            // Per listener; it keeps the last percent, so only changes are posted.
            private final ProgressCounter counter = new ProgressCounter(-1, -1);

            @Override
            public void onRetryChanged(final boolean retrying) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Retrying shows PENDING; the end of retrying falls back to NOT_SAVED.
                        if (retrying) {
                            updateState(DownloadState.PENDING);
                        } else {
                            updateState(DownloadState.NOT_SAVED);
                        }
                    }
                });
            }

            @Override
            public void onAdded() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateState(DownloadState.STARTED);
                    }
                });
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onProgress(long dl, long total) {
                // Percent is read before and after the update, and only a change in the integer
                // percent is posted, so many byte updates cause at most one redraw per percent
                // step.
                int percent = counter.getPercent();
                counter.setProgress(total, dl);
                final int newPercent = counter.getPercent();
                if (percent != newPercent) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            applyState(DownloadState.DOWNLOADING, newPercent);
                        }
                    });
                }
            }

            @Override
            public void onFinished(final Task.TaskResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelling = false;
                        // A failure, or a cancel before the file was complete, returns the tile to
                        // NOT_SAVED; a success, or a cancel that arrives after the file is
                        // complete, redraws everything.
                        if (result.getType() == Task.TaskResult.JobResultCode.FAIL
                                || (result.getType() == Task.TaskResult.JobResultCode.CANCEL && !attachment.isDownloaded())) {
                            updateState(DownloadState.NOT_SAVED);
                        } else {
                            refreshViews();
                        }
                    }
                });
            }
        };
        attachment.addListener(downloadListener);
    }

    /**
     * Example: 250 of 1000 bytes downloaded gives 25; a size of zero or less gives 0 rather than
     * dividing by zero.
     */
    private void updateState(DownloadState state) {
        long sz = attachment.getSize();
        applyState(state, sz > 0 ? (int) (attachment.getDownloadedSize() * 100.0 / sz) : 0);
    }

    private void applyState(DownloadState state, int percent) {
        downloadState = state;
        // Cancelling overrides every state and shows the plain size, the icon and the cancelling
        // text.
        if (cancelling) {
            sizeView.setText(sizeLabel);
            sizeView.setVisibility(VISIBLE);
            downloadIcon.setVisibility(VISIBLE);
            progressChart.setVisibility(GONE);
            stateView.setText(getContext().getText(R.string.attachment_cancelling));
            stateView.setVisibility(VISIBLE);
            return;
        }
        switch (state) {
            case NOT_SAVED:
                sizeView.setText(sizeLabel);
                sizeView.setVisibility(VISIBLE);
                progressChart.setVisibility(GONE);
                // Not saved has three looks: unavailable hides both the icon and the text, failed
                // shows the icon with a failure message, and otherwise only the icon shows.
                if (isUnavailable()) {
                    // unavailable
                    downloadIcon.setVisibility(GONE);
                    stateView.setVisibility(GONE);
                } else if (attachment.isFailed()) {
                    // retry
                    downloadIcon.setVisibility(VISIBLE);
                    stateView.setText(R.string.attachment_download_failed);
                    stateView.setVisibility(VISIBLE);
                } else {
                    // ready to download
                    downloadIcon.setVisibility(VISIBLE);
                    stateView.setVisibility(GONE);
                }
                break;
            case PENDING:
                sizeView.setText(sizeLabel);
                sizeView.setVisibility(VISIBLE);
                downloadIcon.setVisibility(VISIBLE);
                // Without supportsDownload, a wait message takes the place of the chart.
                if (supportsDownload()) {
                    progressChart.setProgress(percent);
                    progressChart.setVisibility(VISIBLE);
                    stateView.setVisibility(GONE);
                } else {
                    progressChart.setVisibility(GONE);
                    stateView.setText(getResources().getText(R.string.attachment_wait_download));
                    stateView.setVisibility(VISIBLE);
                }
                break;
            case STARTED:
            case DOWNLOADING:
                updateSizeLabel();
                sizeView.setVisibility(VISIBLE);
                downloadIcon.setVisibility(VISIBLE);
                if (supportsDownload()) {
                    // Clamped to the range 0 to 99, so an in-progress tile never reads as
                    // complete; for a 2,000,000-byte file at 45 percent the label reads the
                    // formatted 900,000 bytes, a slash, then the full size.
                    percent = percent < 0 ? 0 : (percent >= 100 ? 99 : percent);
                    String loadedLabel = ViewUtils.formatFileSize(getContext(), attachment.getSize() * percent / 100) + "/" + sizeLabel;
                    sizeView.setText(loadedLabel);
                    progressChart.setProgress(percent);
                    progressChart.setVisibility(VISIBLE);
                    stateView.setVisibility(GONE);
                } else {
                    sizeView.setText(sizeLabel);
                    progressChart.setVisibility(GONE);
                    stateView.setText(getResources().getText(R.string.attachment_wait_download));
                    stateView.setVisibility(VISIBLE);
                }
                break;
            case DOWNLOADED:
                sizeView.setText(sizeLabel);
                sizeView.setVisibility(VISIBLE);
                downloadIcon.setVisibility(GONE);
                progressChart.setVisibility(GONE);
                stateView.setVisibility(GONE);
                break;
        }
    }

    /**
     * Formats the size only when it has changed, so repeated progress redraws reuse the cached
     * text.
     */
    private void updateSizeLabel() {
        if (sizeLabelValue != attachment.getSize()) {
            sizeLabelValue = attachment.getSize();
            sizeLabel = ViewUtils.formatFileSize(getContext(), sizeLabelValue);
        }
    }

    private boolean supportsDownload() {
        return attachment.hasFlag(2);
    }

    /**
     * Unavailable when the attachment was removed, has no owning message, or the message has
     * neither a server id nor a server search reference.
     */
    private boolean isUnavailable() {
        MessageItem msg = attachment.getMessageItem();
        // The cast to MailMessage is reached only when the server id is empty, so a message item
        // of another type then throws ClassCastException.
        return attachment.isDeleted() || msg == null || (TextUtils.isEmpty(msg.getServerId()) && TextUtils.isEmpty(((MailMessage) msg).getProtocolSearchInfo()));
    }

    public EmailSummary getAttachment() {
        return attachment;
    }

    /**
     * Called after a download request: it restarts the chart animation and, for STARTED or
     * DOWNLOADING, rewrites the size text from the current byte count.
     */
    public void resetProgress() {
        if (!attachment.isDownloaded()) {
            progressChart.startAnimation();
            if (downloadState == DownloadState.STARTED || downloadState == DownloadState.DOWNLOADING) {
                updateState(downloadState); // reset sizeView text
            }
        }
    }

    /**
     * Any running animation is stopped first, so two animations never share the select view;
     * without animation the final look is set at once, att_selected_08 when selected and
     * transparent otherwise.
     */
    public void setSelectedState(boolean selected, boolean needsAnimation) {
        selectView.setSelected(selected);
        if (selectAnimation != null) {
            selectAnimation.stop();
        }
        if (selected) {
            if (needsAnimation) {
                selectAnimation = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.anim_att_selected);
                selectView.setBackground(selectAnimation);
                selectAnimation.start();
            } else {
                selectView.setBackgroundResource(R.drawable.att_selected_08);
            }
        } else {
            if (needsAnimation) {
                selectAnimation = (AnimationDrawable) ContextCompat.getDrawable(getContext(), R.drawable.anim_att_cancel_selected);
                selectView.setBackground(selectAnimation);
                selectAnimation.start();
            } else {
                selectView.setBackgroundResource(R.color.transparent);
            }
        }
    }

    /**
     * Chooses by state. With supportsDownload, any in-progress state cancels. Any state other than
     * DOWNLOADED tries a download after checks on availability, network and policy, and any failed
     * check stops it. A downloaded file opens according to its type, unless it is flagged as
     * malware.
     */
    protected void onAttachmentClick() {
        if (attachment != null) {
            if (supportsDownload() && (downloadState == DownloadState.STARTED || downloadState == DownloadState.DOWNLOADING
                    || downloadState == DownloadState.PENDING)) {
                logClick("download_cancel");
                cancelDownload();
            } else if (downloadState != DownloadState.DOWNLOADED) {
                if (isUnavailable()) {
                    logClick("cannot_download");
                    ToastManager.show(R.string.attachment_cannot_download);
                    return;
                }

                // A false result from refresh is treated as having no usable network.
                if (!NetworkStatusMonitor.getInstance().refresh()) {
                    logClick("download_no_network");
                    ToastManager.show(R.string.available_network_not_found_message);
                    return;
                }

                if (!AttachmentUtils.checkDownloadAllowed(getContext(), attachment)) {
                    // The event label says whether the policy or the size limit blocked the
                    // download.
                    logClick(attachment.isDeniedByPolicy() ? "policy_deny" : "size_limit");
                    return;
                }
                logClick("download_one_attachment");

                // The download is requested, then resetProgress starts the chart animation before
                // the first progress callback arrives.
                attachment.download(true);
                resetProgress();
            } else if (attachment.isMalware()) {
                logClick("type_can_not_preview");
                showErrorDialog(R.string.attachment_info_malware);
            } else {
                // Holds the message's getId() value, or -1 when there is no message; opening needs
                // either that id or a content uri, and with neither the deleted toast is shown.
                long accountId = attachment.getMessage() != null ? attachment.getMessage().getId() : -1;
                Uri uri = AttachmentUris.getAttachmentUri(attachment);
                if (accountId != -1 || uri != null) {
                    if (attachment.isImage()) {
                        logClick("preview_image");
                        Intent intent = new Intent(getContext(), ImageGalleryActivity.class);
                        intent.putExtra("attachmentId", attachment.getId());
                        intent.putExtra("messageId", accountId);
                        intent.putExtra("accountId", messageId);
                        intent.putExtra("contentUri", uri);
                        intent.putExtra("activityTrack", Breadcrumb.forContext(getContext()));
                        getContext().startActivity(intent);
                    } else if (attachment.isEml()) {
                        Intent intent = null;
                        if (uri != null) {
                            // EML files open in the reader only when a content uri exists; without
                            // one, the storage-not-found toast is shown.
                            intent = ReaderActivity.createEmlIntent(getContext(), uri, attachment.getFolder());
                        }
                        if (intent != null) {
                            logClick("preview_eml");
                            getContext().startActivity(intent);
                        } else {
                            logClick("no_app_can_open");
                            ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.attachment_storage_not_found);
                        }
                    } else if (isApk()
                            && Settings.Secure.getInt(getContext().getContentResolver(), "install_non_market_apps", 0) == 0) {
                        logClick("type_can_not_preview");
                        showErrorDialog(R.string.attachment_info_sideload_disabled);
                    } else {
                        ShareAttachmentHelper.viewAttachment(getContext(), attachment, new ShareAttachmentHelper.IntentCallback() {
                            @Override
                            public void onIntentReady(Intent intent) {
                                // The intent is started only if some activity can handle it;
                                // otherwise the error toast is shown.
                                if (ViewUtils.hasActivityFor(intent)) {
                                    if (isApk()) {
                                        logClick("install_apk");
                                    } else {
                                        logClick("preview_other");
                                    }
                                    getContext().startActivity(intent);
                                } else {
                                    logClick("no_app_can_open");
                                    ToastManager.showWithIcon(R.drawable.ic_toast_error,
                                            getContext().getString(R.string.attachment_info_no_intent),
                                            3);
                                }
                            }

                            @Override
                            public void onError() {
                                logClick("no_app_can_open");
                                ToastManager.showWithIcon(R.drawable.ic_toast_error, R.string.attachment_storage_not_found);
                            }
                        });
                    }
                } else {
                    ToastManager.show(getContext().getString(R.string.attachment_delete_toast));
                }
            }
        }
    }

    private boolean isApk() {
        // Compares the extension without regard to case, so both APK and apk match.
        return "apk".equalsIgnoreCase(MimeTypes.getExtension(attachment.getFileName(), attachment.getMimeType()));
    }

    private void logClick(String action) {
        // Every event goes under the attachment_click category, with the action string as its
        // label.
        AnalyticsTracker.trackEvent(getContext(), "attachment_click", action);
    }

    private void cancelDownload() {
        Folder account = attachment.getFolder();
        // Does nothing if the attachment's folder is missing or is not among the store's accounts.
        if (account == null || !MailStore.getInstance().getAccounts().contains(account)) {
            return;
        }
        // Once the downloaded bytes reach the size there is nothing left to cancel, so a toast is
        // shown instead.
        if (attachment.getDownloadedSize() >= attachment.getSize()) {
            ToastManager.show(R.string.attachment_cannot_cancel);
        } else {
            // The flag is set before the cancel request so the tile shows the cancelling text;
            // only STARTED is redrawn here, and other states pick up the text on their next
            // update.
            cancelling = true;
            if (downloadState == DownloadState.STARTED) {
                updateState(downloadState);
            }
            attachment.cancelDownload();
        }
    }

    private void showErrorDialog(final int messageRes) {
        BaseDialog.DialogClickListener positiveListener = new BaseDialog.DialogClickListener() {

            @Override
            public void onButtonClick(BaseDialog dialog, int which) {
                // Only the sideload message gives the positive button an action; the security
                // settings screen is started with the NEW_TASK and CLEAR_TASK flags.
                if (messageRes == R.string.attachment_info_sideload_disabled) {
                    Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getContext().startActivity(intent);
                }
            }
        };

        InfoDialog info = (InfoDialog) new InfoDialog().setMessageResId(messageRes)
                .setPositiveButton(R.string.dialog_positive_label, positiveListener);
        // getContext() must be a FragmentActivity, or this cast throws ClassCastException.
        info.showInActivity((FragmentActivity) getContext());
    }

    /**
     * Size and mode of an attachment view, given when the view is created.
     */
    public static class AttachmentViewParams {
        public int width;
        public int height;
        public boolean compact;
        public int viewMode;
    }

    /**
     * The attachment a view shows, given each time the view is bound.
     */
    public static class AttachmentDataParams {
        public com.eldaren.email.api.model.IAttachment attachment;
        public long accountId;
        public int totalCount;
    }
}
