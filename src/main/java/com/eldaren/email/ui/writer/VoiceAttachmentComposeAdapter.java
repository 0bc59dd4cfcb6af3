/*
 * Attachment grid adapter that shows each attachment as a compose audio play view. Every view
 * holder it creates wraps a new ComposeAudioPlayView built with the delegate given at
 * construction. Binding looks up the attachment for the position and loads it into that holder's
 * view.
 */
package com.eldaren.email.ui.writer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.ViewGroup;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;

public class VoiceAttachmentComposeAdapter extends AttachmentGridViewAdapter {
    protected ComposeAudioPlayView.IAudioPlayComposeViewDelegate delegate;
    /**
     * Static field, so each new adapter overwrites it for all instances with the dimension it
     * reads from resources.
     */
    private static int thumbSize;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder here always creates this holder type, whatever
        // the view type.
        this.bindAudioViewHolder((AttachmentGridViewAdapter.AttachmentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is ignored, so every row gets the same kind of audio view.
        return this.createAudioViewHolder(parent, viewType);
    }

    public VoiceAttachmentComposeAdapter(Context context, ComposeAudioPlayView.IAudioPlayComposeViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        thumbSize = context.getResources().getDimensionPixelSize(2131361892);
    }

    @Override
    public int getSelectedIndex() {
        return thumbSize;
    }

    public AttachmentGridViewAdapter.AttachmentViewHolder<ComposeAudioPlayView> createAudioViewHolder(ViewGroup parent, int viewType) {
        return new AttachmentGridViewAdapter.AttachmentViewHolder<>(new ComposeAudioPlayView(this.context, this.delegate));
    }

    public void bindAudioViewHolder(AttachmentGridViewAdapter.AttachmentViewHolder<ComposeAudioPlayView> holder, int position) {
        IAttachment attachment = this.getAttachment(position);
        if(attachment != null) {
            // When no attachment is found for the position, the holder keeps whatever it showed
            // before.
            holder.contentView.setAttachmentAndRefresh(attachment);
        }

    }
}
