/*
 * Footer row of a conversation, holding an optional message that setMessage can replace without
 * notifying the observer. getAccount takes the account from that message and returns null when no
 * message is set.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;

public class ConversationFooterItem extends BaseConversationItem{
   private IMessage message;

   public ConversationFooterItem(@Nullable IMessage message) {
      this.message = message;
   }

   @Override
   public IConversationItem$OverlayItemType getOverlayItemType() {
      return IConversationItem$OverlayItemType.CONVERSATION_FOOTER;
   }

   @Nullable
   @Override
   public IMessage getMessage() {
      return message;
   }

   public void setMessage(IMessage message) {
      this.message = message;
   }

   @Nullable
   public IBaseAccount getAccount() {
      return message == null ? null : message.getAccount();
   }
}
