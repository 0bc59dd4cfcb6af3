package com.eldaren.email.ui.grid.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder whose whole item view is the typed content view, so binding code needs no cast.
 */
public class AttachmentGridViewAdapter$AttachmentViewHolder<T extends View> extends RecyclerView.ViewHolder {
  public T contentView;

  public AttachmentGridViewAdapter$AttachmentViewHolder(T itemView) {
    super(itemView);
    this.contentView = itemView;
  }
}
