package com.eldaren.email.ui.reader;

import android.content.Context;
import android.util.AttributeSet;

import cn.eldaren.himail.R;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.widget.attachment.AttachmentView.DownloadState;
import com.eldaren.email.widget.audio.AudioPlayView;

import java.io.File;

/**
 * Reader player for a voice attachment. A local copy of the clip is played when it exists;
 * otherwise the label follows the attachment's download state.
 */
public class ReaderAudioPlayView extends AudioPlayView {
    protected DownloadState state = DownloadState.NOT_SAVED;

    public ReaderAudioPlayView(Context context) {
        this(context, null, true);
    }

    public ReaderAudioPlayView(Context context, AttributeSet attrs, boolean durationVisible) {
        super(context, attrs, durationVisible);
    }

    /**
     * Binds the attachment, looks for the local audio file named after it and refreshes the
     * layout. A null attachment is ignored.
     */
    public void setAttachmentAndRefresh(IAttachment attachment) {
        if (attachment == null) {
            return;
        }
        setAttachment(attachment);
        File file = resolveAudioFile(attachment.getFileName());
        if (file != null && file.exists()) {
            setAudioFile(file);
            state = DownloadState.DOWNLOADED;
        } else {
            setAudioFile(null);
            state = attachment.isContentAvailable() ? DownloadState.DOWNLOADED : DownloadState.NOT_SAVED;
        }
        updateLayout();
        updateDurationLabel(false);
    }

    /**
     * Shows the download progress in the duration label, or the duration once the clip is there.
     * The waiting text appears only when updateProgress is set.
     */
    protected void updateDurationLabel(boolean updateProgress) {
        switch (state) {
            case PENDING:
                if (updateProgress) {
                    durationView.setText(R.string.attachment_wait_download);
                }
                break;
            case DOWNLOADING:
                durationView.setText(R.string.attachment_downloading);
                break;
            default:
                if (durationSeconds > 0) {
                    durationView.setText(String.format("%d\"", durationSeconds));
                } else {
                    durationView.setText(null);
                }
                break;
        }
    }
}
