/*
 * Grid adapter for the reader screen. It creates one full-width AttachmentReaderView per row,
 * fills each row with the attachment at its position, and never marks any item as selected.
 */
package com.eldaren.email.ui.reader;

import com.eldaren.email.widget.attachment.AttachmentView;
import android.content.Context;
import android.view.ViewGroup;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.widget.attachment.AttachmentReaderView;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentDataParams;
import com.eldaren.email.widget.attachment.AttachmentView.AttachmentViewParams;

public class AttachmentReaderAdapter extends AttachmentGridViewAdapter<AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentReaderView>> {

    public AttachmentReaderAdapter(Context context) {
        super(context);
        // Reassigns the context field inherited from the base adapter; onCreateViewHolder uses it
        // to build each view.
        this.context = context;
    }

    @Override
    public int getSelectedIndex() {
        // -1 means no position is selected, so the reader list never highlights an attachment.
        return -1;
    }

    @Override
    public AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentReaderView> onCreateViewHolder(ViewGroup parent, int viewType) {
        AttachmentView.AttachmentViewParams param = new AttachmentView.AttachmentViewParams();
        // Match parent width, wrap content height
        param.width = -1;
        param.height = -2;
        AttachmentView.AttachmentViewParams viewParams = param;
        return new AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentReaderView>(new AttachmentReaderView(this.context, viewParams));
    }

    @Override
    public void onBindViewHolder(AttachmentGridViewAdapter.AttachmentViewHolder<AttachmentReaderView> holder, int position) {
        IAttachment attachment = this.getAttachment(position);
        // Positions with no attachment are left unbound, so a reused holder keeps whatever it
        // showed before.
        if(attachment != null) {
            AttachmentView.AttachmentDataParams dataParams = new AttachmentView.AttachmentDataParams();
            dataParams.attachment = attachment;
            holder.contentView.bindData(dataParams, this);
        }
    }
}
