/*
 * Grid adapter for the attachments of a message being composed. Each cell is a new
 * AttachmentComposeView that fills the width and wraps its height, and all cells share the one
 * AttachmentComposeCallback passed in, so user actions on any cell reach the same handler. Binding
 * wraps the attachment at that position in an AttachmentDataParams and hands it to the view.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.widget.attachment.AttachmentView;
import android.content.Context;
import android.view.ViewGroup;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.widget.attachment.AttachmentComposeView;
import com.eldaren.email.widget.attachment.AttachmentComposeView;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentDataParams;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentViewParams;

class AttachmentComposeAdapter extends AttachmentGridViewAdapter<AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentComposeView>> {
    private AttachmentComposeView.AttachmentComposeCallback callback;

    public AttachmentComposeAdapter(Context context, AttachmentComposeView.AttachmentComposeCallback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentComposeView> onCreateViewHolder(ViewGroup parent, int ViewType) {
        AttachmentView.AttachmentViewParams viewParams = new AttachmentView.AttachmentViewParams();
        viewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // The shared callback is passed to every view created here, so it must handle events from
        // any cell.
        return new AttachmentGridViewAdapter.AttachmentViewHolder<>(new AttachmentComposeView(context, viewParams, callback));
    }

    @Override
    public int getSelectedIndex() {
        // Always -1, a value no adapter position takes, so no cell is reported as selected.
        return -1;
    }

    @Override
    public void onBindViewHolder(AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentComposeView> holder, int position){
        IAttachment attachment = getAttachment(position);
        // When getAttachment yields null the holder is left bound to whatever it showed before.
        if(attachment != null){
            AttachmentView.AttachmentDataParams dataParams = new AttachmentView.AttachmentDataParams();
            dataParams.attachment = attachment;
            holder.contentView.bindData(dataParams);
        }
    }
}
