/*
 * Builds RecyclerView rows for attachments: each new holder wraps a fresh AudioAttachmentView
 * created with the stored delete listener, and binding fetches the item at the row's position from
 * the AttachmentAdapter base class and hands it to that view.
 */
package com.eldaren.email.ui.writer.attachment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.grid.adapter.AttachmentAdapter;
import com.eldaren.email.ui.writer.view.AudioAttachmentView;

public class LocationAdapter extends AttachmentAdapter {

    protected AudioAttachmentView.OnAudioDeleteListener viewMode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        return createItemHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because every holder this adapter receives was made by createItemHolder.
        bindItemHolder((AttachmentAdapter.ViewHolder) viewHolder, position);
    }

    public LocationAdapter(Context context, AudioAttachmentView.OnAudioDeleteListener viewMode) {
        super(context);
        this.viewMode = viewMode;
    }

    public AttachmentAdapter.ViewHolder<AudioAttachmentView> createItemHolder( ViewGroup parent, int position) {
        return new AttachmentAdapter.ViewHolder<AudioAttachmentView>(new AudioAttachmentView(context, viewMode));
    }

    public void bindItemHolder(AttachmentAdapter.ViewHolder<AudioAttachmentView> viewHolder, int position) {
        EmailSummary audio = getAttachment(position);
        // A null item leaves the recycled view showing whatever it was last bound to.
        if (audio != null) {
            viewHolder.view.bindAttachment(audio);
        }
    }
}
