/*
 * Shows an attachment row built on AudioAttachmentView and puts a spinning LoadingView in place of
 * its icon while a download is pending or running. bindAttachment sets the attachment, lays it out
 * again and refreshes the status without animation. Later calls to updateStatusText with animated
 * true make the icon-for-spinner swap.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.new_reader.AudioAttachmentView;
import com.eldaren.email.widget.LoadingView;

public class AttachmentItemView extends AudioAttachmentView {

    /**
     * Created on the first animated pending or downloading status and kept after that; null until
     * then.
     */
    private LoadingView loadingView;

    public AttachmentItemView(Context context) {
        super(context, null, false);
        setPadding(0, 0, 0, 0);
    }

    @Override
    public void bindAttachment(EmailSummary item) {
        if (item != null) {
            setAttachment(item);
            updateLayout();
            // With false, a pending or downloading item keeps its current icon and spinner state;
            // only other statuses reset them here.
            updateStatusText(false);
        }
    }

    @Override
    protected void updateStatusText(boolean animated) {
        switch (downloadStatus) {
            case PENDING:
                if (animated) {
                    icon.setVisibility(GONE);
                    showLoadingView();
                }
                break;
            case DOWNLOADING:
                if (animated) {
                    icon.setVisibility(GONE);
                    showLoadingView();
                }
                break;
            default:
                icon.setVisibility(VISIBLE);
                hideLoadingView();
        }
    }

    private void showLoadingView() {
        if (loadingView == null) {
            loadingView = new LoadingView(getContext());
            // Sized to the icon's width and height at creation time; both are 0 if the icon has
            // not been laid out yet.
            addView(loadingView, new LinearLayout.LayoutParams(icon.getWidth(), icon.getHeight()));

            loadingView.setSpinning(true);
        }

        loadingView.setVisibility(VISIBLE);
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
    }
}
