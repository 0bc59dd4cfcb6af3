/*
 * Audio player variant for list rows. It removes its padding, refreshes only for a non-null
 * attachment, and stops playback on each refresh. While the state is PENDING or DOWNLOADING, it
 * swaps the image for a loading indicator that is created on first need and then reused. Any other
 * state brings the image back and hides the indicator.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.reader.ReaderAudioPlayView;
import com.eldaren.email.widget.LoadingView;

public class ListAudioPlayView extends ReaderAudioPlayView {

    private LoadingView loadingView;

    public ListAudioPlayView(Context context) {
        super(context, null, false);
        setPadding(0, 0, 0, 0);
    }

    @Override
    public void setAttachmentAndRefresh(IAttachment attachment) {
        if (attachment != null) {
            setAttachment(attachment);
            updateLayout();
            stopPlayback();
        }
    }

    @Override
    protected void updateDurationLabel(boolean updateProgress) {
        switch (state) {
            case PENDING:
                // With updateProgress false, these states leave the image and indicator as they
                // are.
                if (updateProgress) {
                    imageView.setVisibility(GONE);
                    updatePlayer();
                }
                break;
            case DOWNLOADING:
                if (updateProgress) {
                    imageView.setVisibility(GONE);
                    updatePlayer();
                }
                break;
            default:
                imageView.setVisibility(VISIBLE);
                hideLoading();
                break;
        }
    }

    private void updatePlayer(){
        if(loadingView == null){
            loadingView = new LoadingView(getContext());
            // The indicator is sized from the image view's width and height at the moment of first
            // creation and added to this layout. Later calls only make it visible.
            addView(loadingView, new LinearLayout.LayoutParams(imageView.getWidth(), imageView.getHeight()));
            loadingView.setLoading(true);
        }
        loadingView.setVisibility(VISIBLE);
    }

    private void hideLoading(){
        if(loadingView != null) {
            loadingView.setVisibility(GONE);
        }
    }
}
