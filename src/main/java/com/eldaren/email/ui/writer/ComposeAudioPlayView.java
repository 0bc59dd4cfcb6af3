/*
 * Audio attachment player shown in the compose screen, built on ReaderAudioPlayView.
 * setAttachmentAndRefresh tries to open the attachment's location as a local file and falls back
 * to a duration taken from the MIME type. A long press vibrates and shows a one-item action
 * dialog. Confirming that item stops any playback and asks the delegate to remove this view. The
 * dialog reference is cleared on confirm, cancel or dismiss, so each long press after that builds
 * a new one.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.ui.dialog.DialogBase;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.dialog.ActionListDialog;
import com.eldaren.email.ui.dialog.DialogBase.DialogCallback;
import com.eldaren.email.ui.reader.ReaderAudioPlayView;
import com.eldaren.email.utils.email.AttachmentUtilities;
import com.eldaren.email.utils.email.UiUtilities;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public class ComposeAudioPlayView extends ReaderAudioPlayView {
    ActionListDialog actionListDialog;
    IAudioPlayComposeViewDelegate delegate;

    public ComposeAudioPlayView(Context context, IAudioPlayComposeViewDelegate delegate) {
        this(context, null, delegate);
    }

    public ComposeAudioPlayView(Context context, AttributeSet attrs, IAudioPlayComposeViewDelegate delegate) {
        super(context, attrs, true);
        this.delegate = delegate;
    }

    @Override
    public boolean onLongClick(View v) {
        UiUtilities.vibrateShort(getContext());
        updatePlayer();
        // Returning true consumes the long press so no ordinary click follows it.
        return true;
    }

    @Override
    public void setAttachmentAndRefresh(IAttachment attachment){
        // A null attachment is ignored and the current state and layout are kept.
        if(attachment != null) {
            this.attachment = attachment;
            try{
                URI uri = URI.create(this.attachment.getLocation());
                // new File(URI) throws IllegalArgumentException unless the URI is an absolute
                // file: URI, and URI.create throws on malformed text. Either path lands in the
                // catch.
                File file = new File(uri);
                setAudioFile(file);
            } catch (Exception e){
                this.durationSeconds = AttachmentUtilities.getDurationSeconds(attachment.getMimeType());
            }
            updateLayout();
        }
    }

    private void updatePlayer() {
        if (actionListDialog == null) {
            ArrayList<CharSequence> itemList = new ArrayList<>(1);
            // The dialog has a single item whose value is 1; onConfirm acts only when that value
            // is selected.
            itemList.add(getResources().getString(2131296599));
            ArrayList<Integer> valueList = new ArrayList<>(1);
            valueList.add(1);

            actionListDialog = ActionListDialog
                    .newInstance(getContext(), null, new DialogBase.DialogCallback() {
                        @Override
                        public void onConfirm() {
                            Integer selectedValue = ActionListDialog.getSelectedValue();
                            if (selectedValue != null && 1 == selectedValue) {
                                if(playing){
                                    // Playback is stopped before removal so the view is not
                                    // removed while still playing.
                                    stopPlayback();
                                }
                                delegate.onRemoveRequested(ComposeAudioPlayView.this);
                            }
                            actionListDialog = null;
                        }

                        @Override
                        public void onCancel() {
                            actionListDialog = null;
                        }

                        @Override
                        public void onDismiss() {
                            // Dismissing is treated like cancelling: the dialog is dropped without
                            // removing anything.
                            onCancel();
                        }
                    }, itemList, valueList);
        }

        actionListDialog.showDialog();
    }

    public interface IAudioPlayComposeViewDelegate {
        void onRemoveRequested(ComposeAudioPlayView view);
    }
}
