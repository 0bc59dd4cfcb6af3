/*
 * Shows a voice-message attachment that plays on click and downloads it first when needed. A click
 * stops playback, plays a local file that already exists, opens an attachment already marked
 * downloaded, or starts a download with a DownloadListener registered on the attachment. The
 * listener's callbacks hop to the main thread, update downloadStatus and the status text, and on
 * finish call openAttachment. openAttachment copies the attachment's content into the local audio
 * file on a background task when that file is missing, then plays it or shows the save dialog.
 * Listeners are removed on detach and on rebinding, and restored when the view is attached again.
 */
package com.eldaren.email.ui.new_reader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.async.BackgroundTask;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.helper.NetworkStatusMonitor;
import com.eldaren.email.helper.ToastManager;
import com.eldaren.email.provider.attachment.AttachmentUris;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.task.BaseTaskListener;
import com.eldaren.email.task.Task;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.widget.attachment.AttachmentView.DownloadState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

public class AudioAttachmentView extends com.eldaren.email.widget.audio.AudioAttachmentView {
    /**
     * Registered on the current attachment only while it isn't downloaded, otherwise null; it is
     * cleared whenever the attachment changes or the view detaches.
     */
    protected DownloadListener downloadListener;
    /**
     * Drives updateStatusText; setAttachment sets it from the local file and the attachment, and
     * the download callbacks change it after that.
     */
    protected DownloadState downloadStatus;
    private ListDialog saveDialog;
    /**
     * Set on detach so that onAttachedToWindow rebinds the same attachment and re-registers its
     * download listener; bindAttachment clears it because a fresh binding makes that unnecessary.
     */
    private boolean reattachPending = false;
    /**
     * Main-thread handler the download callbacks post to, so they change state on the main thread
     * whatever thread calls them.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    public AudioAttachmentView(Context context) {
        this(context, null, true);
    }

    public AudioAttachmentView(Context context, AttributeSet attrs, boolean resBuilder) {
        super(context, attrs, resBuilder);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.audio_image_padding);
        this.setPadding(0, padding, 0, padding);
    }

    @Override
    public void onClick(View clickView) {
        if (this.playing) {
            this.stop();
        } else if (this.audioFile != null && this.audioFile.exists()) {
            this.play();
        } else if(attachment != null) {
            if(attachment.isDownloaded()){
                openAttachment(true, 0);
            }
            else if(NetworkStatusMonitor.getInstance().refresh()) {
                if(AttachmentUtils.checkDownloadAllowed(getContext(), attachment)) {
                    // Reuses the listener setAttachment registered, if there is one, so the
                    // attachment never gets a second listener from this view.
                    if (downloadListener == null) {
                        attachDownloadListener();
                    }
                    // Requests play-on-finish and mode 0 before the download starts, so onFinished
                    // plays the file rather than showing the save dialog.
                    downloadListener.requestPlay();
                    downloadListener.setPendingPosition(0);
                    attachment.download(true);
                }
            } else {
                ToastManager.show(R.string.available_network_not_found_message);
            }
        }
    }


    @Override
    public boolean onLongClick(View view) {
        // Returns false so long clicks are not consumed here.
        return false;
    }

    /**
     * Replaces any dialog still showing with a new list dialog whose one action saves this
     * attachment through a chooser. The cast requires the view's context to be a FragmentActivity.
     * It is reached from openAttachment with mode 1.
     */
    private void showSaveDialog() {
        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "show_save_dialog");
        if(saveDialog != null && saveDialog.isShowingDialog()){
            saveDialog.dismiss();
        }
        saveDialog = new ListDialog().addAction(1, R.string.attachment_action_save,
                new BaseDialog.DialogClickListener() {
                    @Override
                    public void onButtonClick(BaseDialog dialog, int button) {
                        AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "save_one_attachment");
                        AttachmentUtils.saveAttachmentsWithChooser(getContext(), Collections.singletonList(attachment));
                    }
                });
        BaseDialog.DialogClickListener cancelListener = new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int button) {
                AnalyticsTracker.trackEvent(getContext(), "reader_attachment_long_click", "save_cancel");
            }
        };
        saveDialog.setNegativeButton(R.string.dialog_negative_label, cancelListener)
                .setCancelListener(cancelListener).showInActivity((FragmentActivity) getContext());
    }

    public void bindAttachment(EmailSummary messageAttachment) {
        // A null argument is ignored and the previous attachment stays bound.
        if (messageAttachment != null) {
            setAttachment(messageAttachment);
            updateLayout();
            reattachPending = false;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (reattachPending && attachment != null) {
            setAttachment(attachment);
            updateLayout();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters the listener so the attachment stops calling into a detached view.
        if(attachment != null && downloadListener != null) {
            attachment.removeListener(downloadListener);
            downloadListener = null;
        }
        reattachPending = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void setAttachment(EmailSummary attachment) {
        if (this.attachment != null && downloadListener != null) {
            this.attachment.removeListener(downloadListener);
            downloadListener = null;
        }
        this.attachment = attachment;
        File audioFile = resolveFile(this.attachment.getFileName());
        if (audioFile != null && audioFile.exists()) {
            this.audioFile = audioFile;
            downloadStatus = DownloadState.DOWNLOADED;
        } else {
            this.audioFile = null;
            downloadStatus = this.attachment.isDownloaded() ? DownloadState.DOWNLOADED : DownloadState.NOT_SAVED;
            if(downloadStatus != DownloadState.DOWNLOADED) {
                attachDownloadListener();
            }
        }
        // Read from the file name; updateStatusText shows it only when it is positive.
        duration = AttachmentUtils.parseIndexFromName(this.attachment.getFileName());
    }


    /**
     * PENDING shows the waiting text only when the update follows a user's play request, so
     * retries the user didn't trigger leave the text alone. Any other non-downloading status shows
     * the duration, e.g. duration 12 gives 12", or clears the text when duration is 0 or less.
     */
    protected void updateStatusText(boolean fromUserClick) {
        switch(downloadStatus) {
            case PENDING:
                if(fromUserClick) durationText.setText(R.string.attachment_wait_download);
                break;
            case DOWNLOADING:
                durationText.setText(R.string.attachment_downloading);
                break;
            default:
                if(duration > 0) {
                    durationText.setText(String.format("%d\"", duration));
                }else{
                    durationText.setText(null);
                }
        }

    }


    /**
     * mode is read only when play is true and the file had to be copied: 1 shows the save dialog
     * instead of playing, and any other value plays. A null file from resolveFile means there is
     * nowhere to store the audio, so only a failure toast is shown.
     */
    protected void openAttachment(final boolean play, final int mode) {
        final File file = resolveFile(this.attachment.getFileName());

        if(file == null) {
            ToastManager.show(R.string.audio_file_save_failure);
        }
        else if(file.exists()) {
            setAudioFile(file);
            updateLayout();
            if(play) {
                play();
            }
        } else {
            // Copy the downloaded attachment into the local audio file before playing it.
            new BackgroundTask<Void, Void, Boolean>(){
                @Override
                protected Boolean doInBackground(Void... params) {
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    boolean saved = false;
                    try {
                        // A null content URI leaves saved false, so the finally block removes the
                        // file.
                        Uri contentUri = AttachmentUris.getAttachmentUriWithFallback(attachment);
                        if (contentUri != null) {
                            inputStream = getContext().getContentResolver().openInputStream(contentUri);
                            outputStream = new FileOutputStream(file);
                            org.apache.commons.io.IOUtils.copy(inputStream, outputStream);
                            saved = file.exists();
                        }
                    } catch(final Exception e) {
                        saved = false;
                    }finally {
                        org.apache.commons.io.IOUtils.closeQuietly(outputStream);
                        org.apache.commons.io.IOUtils.closeQuietly(inputStream);
                        // Deleting on any failure keeps a partial file from passing the exists()
                        // checks in onClick, setAttachment and openAttachment as a playable local
                        // copy.
                        if (!saved) {
                            file.delete();
                        }
                    }
                    return saved;
                }

                @Override
                protected void onPostExecute(Boolean ret) {
                    // On failure audioFile keeps its old value, but the layout is still refreshed.
                    if(ret) {
                        setAudioFile(file);
                    }
                    updateLayout();
                    if(play) {
                        // default is written first but still catches only values other than 1.
                        switch(mode) {
                            default:
                                play();
                                break;
                            case 1:
                                showSaveDialog();

                        }
                    }
                }
            }.execute();

        }
    }

    private void attachDownloadListener() {
        // The new listener overwrites the field, so callers first check that it is null or remove
        // the old one.
        downloadListener = new DownloadListener(handler);
        attachment.addListener(downloadListener);
    }

    /**
     * Follows the download of the audio attachment, keeps the status text up to date
     * and opens the file once the download has finished.
     */
    private class DownloadListener extends BaseTaskListener {
        Handler handler;
        /**
         * Set by a user click so the finished download is opened and played; reset after
         * onFinished.
         */
        boolean playWhenReady;
        /**
         * Handed to openAttachment as its mode when the download finishes, then reset to 0.
         */
        int pendingPosition = 0;

        DownloadListener(Handler aHandler){
            handler = aHandler;
        }

        void requestPlay() {
            playWhenReady = true;
        }

        void setPendingPosition(int pos) {
            pendingPosition = pos;
        }

        @Override
        public void onRetryChanged(final boolean retryChanged) {
            handler.post(new Runnable() {
                public void run() {
                    if(retryChanged) {
                        downloadStatus = DownloadState.PENDING;
                    } else {
                        downloadStatus = DownloadState.NOT_SAVED;
                    }
                    post(new Runnable() {
                        public void run() {
                            updateStatusText(playWhenReady);
                        }
                    });
                }
            });
        }

        @Override
        public void onAdded() {
            handler.post(new Runnable() {
                public void run() {
                    downloadStatus = DownloadState.DOWNLOADING;
                    post(new Runnable() {
                        public void run() {
                            updateStatusText(playWhenReady);
                        }
                    });
                }
            });
        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(long total, long downloadSize) {
            handler.post(new Runnable() {
                public void run() {
                    if(downloadStatus != DownloadState.DOWNLOADING) {
                        downloadStatus = DownloadState.DOWNLOADING;
                        post(new Runnable() {
                            public void run() {
                                updateStatusText(playWhenReady);
                            }
                        });

                    }
                }
            });
        }

        @Override
        public void onFinished(Task.TaskResult taskResult) {
            handler.post(new Runnable() {
                public void run() {
                    downloadStatus = DownloadState.DOWNLOADED;
                    post(new Runnable() {
                        public void run() {
                            updateStatusText(playWhenReady);
                        }
                    });
                    openAttachment(playWhenReady, pendingPosition);
                    playWhenReady = false;
                    pendingPosition = 0;
                }
            });
        }
    }

}
