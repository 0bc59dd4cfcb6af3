/*
 * Header row that carries only a fixed title. getMessage returns null, so removing this row by
 * item in ConversationItemList leaves nothing to unindex.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IMessage;

public class ConversationHeaderItem extends BaseConversationItem {
   private final String title;

   public ConversationHeaderItem(String title) {
      this.title = title;
   }

   @Override
   public IConversationItem$OverlayItemType getOverlayItemType() {
      return IConversationItem$OverlayItemType.CONVERSATION_HEADER;
   }

   @Nullable
   @Override
   public IMessage getMessage() {
      return null;
   }

   public String getTitle() {
      return title;
   }
}
