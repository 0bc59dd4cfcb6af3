/*
 * Turns attachment problems reported while composing into information dialogs shown in one
 * activity. The two size-limit callbacks build a title from the attachment's file name and send
 * both buttons and cancellation to the caller's listener, so the caller decides what happens to
 * the attachment. The other three show a fixed message with a single acknowledge button and no
 * listener.
 */
package com.eldaren.email.ui.writer;

import cn.eldaren.himail.R;

import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.Draft;
import com.eldaren.email.ui.dialog.BaseDialog;
import com.eldaren.email.ui.dialog.InfoDialog;

public class AttachmentErrorDialogs implements ComposeContract.AttachmentErrorListener {

    private android.support.v7.app.AppCompatActivity activity;
    
    public AttachmentErrorDialogs(android.support.v7.app.AppCompatActivity activity) {
        // Guava's checkNotNull throws on a null activity, so a bad argument fails here at
        // construction and every dialog method can use activity without its own check.
        this.activity = Preconditions.checkNotNull(activity);
    }
    
    @Override
    public void onImageTooLarge(Draft.Attachment attachment,
            BaseDialog.DialogClickListener listener) {
        String message = activity.getString(R.string.message_compose_image_size_exceed,
                attachment.getFileName());
        // Positive, negative and cancel all report to the same listener, which tells them apart by
        // the click value it receives rather than by separate callbacks.
        new InfoDialog().setTitle(message)
                .setPositiveButton(R.string.dialog_attachment_positive_label, listener)
                .setNegativeButton(R.string.dialog_attachment_negative_label, listener)
                .setCancelListener(listener).showInActivity(activity);
    }
    
    @Override
    public void onZipTooLarge(Draft.Attachment attachment, BaseDialog.DialogClickListener listener) {
        String message = activity.getString(R.string.message_compose_zip_size_exceed,
                attachment.getFileName());
        new InfoDialog().setTitle(message)
                .setPositiveButton(R.string.dialog_attachment_positive_label, listener)
                .setNegativeButton(R.string.dialog_attachment_negative_label, listener)
                .setCancelListener(listener).showInActivity(activity);
    }

    @Override
    public void onAttachmentNotFound() {
        new InfoDialog()
                .setTitleRes(R.string.message_compose_attachment_not_found)
                .setPositiveButton(R.string.dialog_positive_label, null)
                .setCancelOnTouchOutside(false)
                .showInActivity(activity);
    }

    @Override
    public void onLowMemory() {
        new InfoDialog()
                .setTitleRes(R.string.message_compose_low_memory)
                .setPositiveButton(R.string.dialog_positive_label, null)
                .showInActivity(activity);
    }

    @Override
    public void onReadUriFailed() {
        new InfoDialog()
                .setTitleRes(R.string.message_compose_read_uri_fail)
                .setPositiveButton(R.string.dialog_positive_label, null)
                .showInActivity(activity);
    }

}
