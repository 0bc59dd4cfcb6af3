/*
 * Backs a RecyclerView of EmailSummary attachments held in one list that the adapter owns, copying
 * the lists callers hand in. Mutating methods are synchronized on the adapter, send the matching
 * RecyclerView change notification and then call the onDataChanged hook, which subclasses can
 * override. Subclasses supply view holders and binding; the base class handles storage, lookup by
 * position and filtering.
 */
package com.eldaren.email.ui.grid.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.base.Preconditions;
import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.attachment.AttachmentUtils;
import com.eldaren.email.widget.attachment.AttachmentMenuView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AttachmentAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements AttachmentMenuView.AttachmentListProvider {
    protected Context context;
    private List<EmailSummary> attachments = new ArrayList<EmailSummary>();

    public AttachmentAdapter(Context context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public synchronized void clearAttachments() {
        attachments.clear();
        notifyDataSetChanged();
        onDataChanged();
    }

    public synchronized void setAttachments(List<EmailSummary> attachments) {
        this.attachments.clear();
        // A null list just empties the adapter.
        if (attachments != null) {
            this.attachments.addAll(attachments);
        }
        notifyDataSetChanged();
        onDataChanged();
    }

    public synchronized int addAttachment(EmailSummary attachment) {
        // insertSorted picks the position; only a non-negative index counts as an insertion and is
        // notified, and the index is returned either way.
        int index = AttachmentUtils.insertSorted(this.attachments, attachment);
        if (index >= 0) {
            notifyItemInserted(index);
            onDataChanged();
        }
        return index;
    }

    public synchronized void deleteAttachment(EmailSummary attachment) {
        // indexOf uses equals, so the first equal entry is removed; an attachment not present
        // changes nothing and sends no notification.
        int index = attachments.indexOf(attachment);
        if (index >= 0) {
            attachments.remove(index);
            notifyItemRemoved(index);
            onDataChanged();
        }
    }

    /**
     * Hook called after each change notification; empty by default.
     */
    protected void onDataChanged() { }

    @Override
    public synchronized List<? extends EmailSummary> getAllAttachments() {
        // Returns a copy, or the immutable empty list, so callers never hold the adapter's own
        // list.
        return attachments.size() == 0 ? (Collections.<EmailSummary>emptyList()) : new ArrayList<EmailSummary>(attachments);
    }

    protected synchronized List<EmailSummary> filterAttachments(AttachmentFilter filter) {
        // An empty adapter returns before the filter is called.
        if (attachments.size() == 0) return Collections.emptyList();
        List<EmailSummary> filtered = new ArrayList<EmailSummary>();
        List<EmailSummary> source = attachments;
        for (EmailSummary attachment : source) {
            if (filter.accept(attachment)) {
                filtered.add(attachment);
            }
        }
        return filtered;
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    public boolean containsAttachment(EmailSummary attachment) {
        return attachments.contains(attachment);
    }

    public EmailSummary getAttachment(int position) {
        // Positions past the end return null rather than throwing.
        return ((attachments != null) && (attachments.size() > position)) ? attachments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        EmailSummary attachment = getAttachment(position);
        // -1 is RecyclerView's NO_ID, returned when the position has no attachment.
        return attachment == null ? -1L : attachment.getId2().longValue();
    }

    public interface AttachmentFilter {
        public boolean accept(EmailSummary attachment);
    }

    /**
     * Keeps the item view with its concrete type so binding code needs no cast.
     */
    public static class ViewHolder<T extends View> extends RecyclerView.ViewHolder {
        public T view;

        public ViewHolder(T itemView) {
            super(itemView);
            this.view = itemView;
        }
    }
}
