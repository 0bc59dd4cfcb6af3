/*
 * Fills the attachment grid with audio-player cells. Each row gets a new ReaderAudioPlayView
 * wrapped in the base view holder, and binding passes that view the attachment at the row's
 * position. The thumbnail size is read from a dimension resource each time an adapter is
 * constructed.
 */
package com.eldaren.email.ui.reader;

import android.content.Context;
import android.view.ViewGroup;

import com.eldaren.email.R;
import com.eldaren.email.api.model.IAttachment;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;
import com.eldaren.email.ui.grid.adapter.AttachmentGridViewAdapter;

public class VoiceAttachmentReaderAdapter extends AttachmentGridViewAdapter<AttachmentGridViewAdapter.AttachmentViewHolder<ReaderAudioPlayView>> {

   /**
    * This is static, so every construction overwrites the value shared by all instances, and
    * getThumbnailSize returns whichever value was written last.
    */
   private static int thumbnailSize;

   public VoiceAttachmentReaderAdapter(Context context) {
      super(context);
      thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.reader_voice_menu_size);
   }

   @Override
   public int getThumbnailSize() {
      return thumbnailSize;
   }

   @Override
   public AttachmentGridViewAdapter.AttachmentViewHolder<ReaderAudioPlayView> onCreateViewHolder(ViewGroup parent, int type) {
      return new AttachmentGridViewAdapter.AttachmentViewHolder<ReaderAudioPlayView>(new ReaderAudioPlayView(context));
   }

   @Override
   public void onBindViewHolder(AttachmentGridViewAdapter.AttachmentViewHolder<ReaderAudioPlayView> viewHolder, int i) {
      final IAttachment attachment = getAttachment(i);
      // getAttachment may return null, in which case the holder is left as it was and shows
      // whatever it last displayed.
      if(attachment != null) {
         viewHolder.contentView.setAttachmentAndRefresh(attachment);
      }
   }
}
