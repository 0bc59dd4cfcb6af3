/*
 * Base RecyclerView adapter that holds the attachment list for a grid and leaves view holder
 * creation and binding to subclasses. The methods that replace, remove, copy or filter the list
 * synchronize on the adapter, and the mutating ones post the matching change notification.
 * getAllAttachments and filterAttachments return new lists, so callers can iterate them without
 * holding the lock.
 */
package com.eldaren.email.ui.grid.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.widget.attachment.AttachmentReaderView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import android.view.View;

public abstract class AttachmentGridViewAdapter<VH extends RecyclerView.ViewHolder> extends
    RecyclerView.Adapter<VH> implements AttachmentReaderView.AttachmentReaderDelegate {
  protected Context context;
  private List<IAttachment> attachments;

  public AttachmentGridViewAdapter(Context context) {
    this.context = context;
    // Starts with the shared immutable empty list until setAttachments supplies one.
    this.attachments = Collections.emptyList();
  }

  public int getSelectedIndex() {
    return -1;
  }

  public synchronized void clearAttachments() {
    attachments.clear();
    notifyDataSetChanged();
  }

  /**
   * Keeps the caller's list itself rather than a copy, so later removals through this adapter also
   * change that list.
   */
  public synchronized void setAttachments(List<IAttachment> list) {
    attachments = list;
    notifyDataSetChanged();
  }

  /**
   * Returns the removed position, or -1 when the attachment is absent, in which case nothing is
   * notified.
   */
  public synchronized int removeAttachment(IAttachment attachment) {
    int index = attachments.indexOf(attachment);
    if (index >= 0) {
      attachments.remove(index);
      notifyItemRemoved(index);
    }
    return index;
  }

  @Override
  public synchronized List<? extends IAttachment> getAllAttachments() {
    return attachments.size() == 0 ? Collections.<IAttachment>emptyList() : new ArrayList<IAttachment>(
        this.attachments);
  }

  /**
   * Keeps the accepted attachments in list order; an empty adapter yields an empty list without
   * ever calling the filter.
   */
  protected synchronized List<IAttachment> filterAttachments(AttachmentGridViewAdapter$IFilter filter) {
    List<IAttachment> attachmentList;
    if (this.attachments.size() == 0) {
      attachmentList = Collections.emptyList();
    } else {
      attachmentList = new ArrayList<>();
      for (IAttachment attachment : this.attachments) {
        if (filter.accept(attachment)) {
          attachmentList.add(attachment);
        }
      }
    }
    return attachmentList;
  }

  @Override
  public int getItemCount() {
    return attachments.size();
  }

  public boolean containsAttachment(IAttachment attachment) {
    return this.attachments.contains(attachment);
  }

  /**
   * A null list, or a position at or past the end, gives null instead of an exception.
   */
  public IAttachment getAttachment(int position) {
    return (attachments == null || attachments.size() <= position) ? null : attachments.get(position);
  }

  @Override
  public long getItemId(int position) {
    IAttachment attachment = getAttachment(position);
    // -1 marks a position with no attachment; otherwise the entity id is the stable item id.
    return attachment == null ? -1L : attachment.getEntityId().longValue();
  }

    public static class AttachmentViewHolder<T extends View> extends RecyclerView.ViewHolder {
      public T contentView;

      public AttachmentViewHolder(T itemView) {
        super(itemView);
        this.contentView = itemView;
      }
    }
}
