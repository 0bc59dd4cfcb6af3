/*
 * Audio attachment row for the compose screen, built on the reader's audio view with true passed
 * to its constructor. A long press vibrates and opens a delete dialog with one action. Choosing
 * that action stops any playback and then passes this view to the OnAudioDeleteListener given at
 * construction. Binding resolves the attachment's content URI to a local file and hands it to
 * setAudioFile.
 */
package com.eldaren.email.ui.writer.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import cn.eldaren.himail.R;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.ListDialog;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.attachment.ViewUtils;

import java.io.File;
import java.net.URI;

public class AudioAttachmentView extends com.eldaren.email.ui.new_reader.AudioAttachmentView {
    private OnAudioDeleteListener deleteListener;
    /**
     * Kept so that a repeated long press first dismisses the dialog still on screen instead of
     * stacking a second one.
     */
    private ListDialog deleteDialog;

    public interface OnAudioDeleteListener {
        void onAudioDelete(AudioAttachmentView view);
    }

    public AudioAttachmentView(Context context, OnAudioDeleteListener deleteListener) {
        this(context, null, deleteListener);
    }

    public AudioAttachmentView(Context context, AttributeSet attrs, OnAudioDeleteListener deleteListener) {
        super(context, attrs, true);
        this.deleteListener = deleteListener;
    }

    @Override
    public boolean onLongClick(View v) {
        ViewUtils.vibrateShort(getContext());
        startAnimation();
        return true;
    }

    @Override
    public void bindAttachment(EmailSummary mailSummary) {
        if (mailSummary != null) {
            attachment = mailSummary;
            try {
                // URI.create throws on a null or malformed string, and new File(URI) throws unless
                // the URI is an absolute file: URI. In either case the catch takes the duration
                // from the file name instead, and updateLayout still runs.
                URI uri = URI.create(attachment.getContentUri());
                File audioFile = new File(uri);
                setAudioFile(audioFile);
            } catch (Exception e) {
                duration = AttachmentUtils.parseIndexFromName(attachment.getFileName());
            }
            updateLayout();
        }
    }

    private void startAnimation() {
        if (deleteDialog != null && deleteDialog.isShowingDialog()) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ListDialog().addAction(1, R.string.context_menu_delete_audio, new BaseDialog.DialogClickListener() {
            @Override
            public void onButtonClick(BaseDialog dialog, int buttonID) {
                if (playing) {
                    stop();
                }
                deleteListener.onAudioDelete(AudioAttachmentView.this);
            }
        });
        // The cast requires this view to sit inside a FragmentActivity; any other context throws
        // ClassCastException here.
        deleteDialog.setNegativeButton(R.string.dialog_negative_label, null).showInActivity((FragmentActivity)getContext());
    }
}
