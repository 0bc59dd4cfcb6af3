/*
 * Attachment view that hands taps and long presses to the AttachmentClickListener given at
 * construction. A long press vibrates, and the listener's result decides whether the press is
 * consumed. A tap falls back to the base onAttachmentClick only when the listener returns false.
 */
package com.eldaren.email.widget.attachment;

import android.content.Context;
import android.view.View;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.attachment.ViewUtils;

public class ClickableAttachmentView extends AttachmentView {
    /**
     * Both handlers call this without a null check, so it must be set.
     */
    protected AttachmentClickListener listener;

    public ClickableAttachmentView(Context context, ViewSpec spec, AttachmentClickListener listener) {
        super(context, spec, true);
        this.listener = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        ViewUtils.vibrateShort(getContext());
        return listener.onItemLongClick(this, attachment);
    }

    @Override
    public void onClick(View v) {
        // Returning true from the listener means it handled the tap, and the default open is
        // skipped.
        if(!listener.onItemClick(this, attachment)){
            onAttachmentClick();
        }
    }

    @Override
    boolean isAsync() {
        return true;
    }

    @Override
    boolean isInRecyclerView() {
        return true;
    }

    /**
     * Each method returns true when it has handled the event itself.
     */
    public interface AttachmentClickListener {
        boolean onItemLongClick(ClickableAttachmentView view, EmailSummary attachment);
        boolean onItemClick(ClickableAttachmentView view, EmailSummary attachment);
    }
}
