/*
 * Footer bar with download, forward and save buttons that sends each tap to a single
 * AttachmentActionListener, chosen by the tapped view's id. The buttons are found and wired in
 * onFinishInflate, so the layout must contain all three ids, and setDownloadEnabled needs
 * inflation to have finished. The save button is hidden when the feature registry reports that
 * saving is unsupported.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.eldaren.himail.R;

import com.eldaren.email.flags.FeatureRegistry;

public class AttachmentListFooter extends RelativeLayout implements View.OnClickListener{
    /**
     * Stays null until setDelegate is called; taps that arrive while it is null are dropped.
     */
    private AttachmentActionListener delegate;
    private Button downloadButton;

    public AttachmentListFooter(Context context) {
        this(context, null);
    }

    public AttachmentListFooter(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentListFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        downloadButton = (Button) findViewById(R.id.download_attachment);
        downloadButton.setOnClickListener(this);

        Button forwardButton = (Button) findViewById(R.id.forward_attachment);
        forwardButton.setOnClickListener(this);
        Button saveButton = (Button)findViewById(R.id.save_attachment);
        saveButton.setOnClickListener(this);
        // Only the visibility changes here: the hidden save button keeps its click listener.
        if(!FeatureRegistry.getCapabilities().isSaveSupported()) {
            saveButton.setVisibility(View.GONE);
        }
    }

    public void setDownloadEnabled(boolean enabled) {
        downloadButton.setEnabled(enabled);
    }

    @Override
    public void onClick(final View v) {
        // Ids other than the three buttons fall through every branch and are ignored.
        if (delegate != null) {
            final int id = v.getId();
            if (id == R.id.download_attachment) {
                delegate.onDownload();
            } else if (id == R.id.forward_attachment) {
                delegate.onForward();
            } else if (id == R.id.save_attachment) {
                delegate.onSave();
            }
        }
    }

    public void setDelegate(AttachmentActionListener delegate) {
        this.delegate = delegate;
    }

    public interface AttachmentActionListener {
        public void onDownload();
        public void onForward();
        public void onSave();
    }
}
