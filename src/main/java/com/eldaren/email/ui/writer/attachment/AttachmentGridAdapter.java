/*
 * Shows attachments as grid cells on the compose screen. Each cell is an ImageAttachmentActions
 * view, full width with wrapped height, and every cell reports to the one listener given at
 * construction. Binding fetches the attachment for a position from the parent adapter and passes
 * it to the view inside an AttachmentInfo.
 */
package com.eldaren.email.ui.writer.attachment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.eldaren.email.sync.model.EmailSummary;
import com.eldaren.email.ui.grid.adapter.AttachmentAdapter;
import com.eldaren.email.widget.attachment.AttachmentView;
import com.eldaren.email.widget.attachment.ImageAttachmentActions;

public class AttachmentGridAdapter extends AttachmentAdapter {
  private ImageAttachmentActions.ImageActionListener itemListener;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The view type is ignored, so every cell gets the same kind of holder.
    return createItemHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItemHolder((ViewHolder) holder, position);
  }

  public AttachmentGridAdapter(Context context, ImageAttachmentActions.ImageActionListener listener) {
    super(context);
    itemListener = listener;
  }

  public ViewHolder<ImageAttachmentActions> createItemHolder(ViewGroup parent, int viewType) {
    AttachmentView.ViewSpec viewSpec = new AttachmentView.ViewSpec();
    viewSpec.width = ViewGroup.LayoutParams.MATCH_PARENT;
    viewSpec.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    return new ViewHolder<>(
        new ImageAttachmentActions(context, viewSpec, itemListener));
  }

  public void bindItemHolder(ViewHolder<ImageAttachmentActions> holder, int position) {
    // A null attachment leaves the holder untouched, so it keeps whatever it showed before.
    EmailSummary attachment = getAttachment(position);
    if (attachment != null) {
      AttachmentView.AttachmentInfo info = new AttachmentView.AttachmentInfo();
      info.attachment = attachment;
      holder.view.bind(info);
    }
  }
}
