/*
 * Shows a list of attachments as full-width rows. onCreateViewHolder and onBindViewHolder pass
 * straight through to createItemHolder and bindItemHolder, which build an AttachmentMenuView and
 * fill it from the attachment at the bound position. The attachment data comes from the
 * AttachmentAdapter base through getAttachment.
 */
package com.eldaren.email.ui.reader;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.grid.adapter.AttachmentAdapter;
import com.eldaren.email.widget.attachment.AttachmentMenuView;
import com.eldaren.email.widget.attachment.AttachmentView;

public class ReaderAdapter extends AttachmentAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds only while every holder this adapter binds was made by createItemHolder.
        bindItemHolder((ViewHolder<AttachmentMenuView>) holder, position);
    }

    public ReaderAdapter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * viewType is ignored, so every row gets the same view: full width and only as tall as its
     * content.
     */
    public ViewHolder<AttachmentMenuView> createItemHolder(ViewGroup parent, int viewType) {
        AttachmentView.ViewSpec viewSpec = new AttachmentView.ViewSpec();
        viewSpec.width = ViewGroup.LayoutParams.MATCH_PARENT;
        viewSpec.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        return new ViewHolder<>(new AttachmentMenuView(context
                , viewSpec));
    }

    public void bindItemHolder(ViewHolder<AttachmentMenuView> holder, int position) {
        EmailSummary summary = getAttachment(position);
        // A null summary leaves the holder untouched, so a recycled view keeps whatever it last
        // showed.
        if (summary != null) {
            AttachmentView.AttachmentInfo info = new AttachmentView.AttachmentInfo();
            info.attachment = summary;
            // The adapter passes itself as the second argument, so the view can call back into it.
            holder.view.setAttachment(info, ReaderAdapter.this);
        }
    }
}
