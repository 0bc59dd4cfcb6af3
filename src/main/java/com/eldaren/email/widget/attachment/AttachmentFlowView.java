/*
 * Attachment tile that offers taps and long presses to an AttachmentFlowViewCallback before doing
 * anything itself.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.view.View;

import com.eldaren.email.utils.email.UiUtilities;
import com.eldaren.email.api.model.IAttachment;

public class AttachmentFlowView extends AttachmentView {
    protected AttachmentFlowViewCallback callback;

    public AttachmentFlowView(Context context, AttachmentView.AttachmentViewParams params, AttachmentFlowViewCallback callback) {
        super(context, params, true);
        this.callback = callback;
    }

    @Override
    boolean isEditable() {
        return true;
    }

    @Override
    boolean isClickEnabled() {
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        UiUtilities.vibrateShort(getContext());
        // Vibrates on every long press, then lets the callback's return value decide whether the
        // event counts as consumed.
        return this.callback.onAttachmentLongClick(this, attachment);
    }

    @Override
    public void onClick(View v) {
        // A true return from the callback claims the tap; only on false does the default
        // handleClick run.
        if(!this.callback.onAttachmentClick(this, attachment)) {
            handleClick();
        }
    }

    /**
     * Both methods return true to take the event over from the view.
     */
    public interface AttachmentFlowViewCallback{
        boolean onAttachmentClick(AttachmentFlowView view, IAttachment attachment);
        boolean onAttachmentLongClick(AttachmentFlowView view, IAttachment attachment);
    }
}
