/*
 * Supplies a RecyclerView with one AudioAttachmentView per attachment position, using the parent
 * AttachmentAdapter for the data. onCreateViewHolder and onBindViewHolder only hand off to
 * createItemView and bindItem, which can also be called directly.
 */
package com.eldaren.email.ui.new_reader.conversation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.grid.adapter.AttachmentAdapter;
import com.eldaren.email.ui.new_reader.AudioAttachmentView;

public class ConversationAdapter extends AttachmentAdapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int position) {
        return createItemView(group, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    public ConversationAdapter(Context context) {
        super(context);
    }

    /**
     * Every view type gets the same kind of holder. The viewType argument is ignored, and the view
     * is built from the context field inherited from the parent adapter.
     */
    public ViewHolder<AudioAttachmentView> createItemView(ViewGroup parent, int viewType) {
        return new ViewHolder<AudioAttachmentView>(new AudioAttachmentView(context));
    }

    /**
     * When getAttachment returns null for a position, the holder is left unbound and keeps
     * whatever it showed before.
     */
    public void bindItem(ViewHolder<AudioAttachmentView> holder, int posititon) {
        EmailSummary attachment = this.getAttachment(posititon);
        if (attachment != null) {
            holder.view.bindAttachment(attachment);
        }
    }

}
