/*
 * Groups several messages into one collapsed row and counts how many of them are unread. The list
 * is held by reference and edited in place by removeMessage, insertAfter and insertBefore, none of
 * which recount or notify. refreshUnreadCount recounts and notifies only when the count has
 * changed. getMessage returns null, so ConversationItemList indexes the block under each of its
 * messages instead.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IMessage;

import java.util.List;

public class SuperCollapsedBlockItem extends BaseConversationItem {
   private List<IMessage> messages;
   private int unreadCount;

   public SuperCollapsedBlockItem(List<IMessage> messages, @NonNull BorderState borderState) {
      this.messages = messages;
      unreadCount = countUnread();
      setBorderState(borderState);
   }

   @Override
   public IConversationItem$OverlayItemType getOverlayItemType() {
      return IConversationItem$OverlayItemType.SUPER_COLLAPSED_BLOCK;
   }

   public int getMessageCount() {
      return messages.size();
   }

   public int getUnreadCount() {
      return unreadCount;
   }

   public void removeMessage(IMessage m) {
      messages.remove(m);
   }

   public List<IMessage> getMessages() {
      return messages;
   }

   public void refreshUnreadCount() {
      int newUnreadCount = countUnread();
      // For example, going from 2 unread to 1 after a message is read stores 1 and notifies; an
      // unchanged count stays silent.
      if(newUnreadCount != unreadCount) {
         unreadCount = newUnreadCount;
         notifyUpdate();
      }
   }

   private int countUnread() {
      int count = 0;
      for(IMessage m : messages) {
         if(!m.isRead()) {
            count++;
         }
      }

      return count;
   }

   @Nullable
   @Override
   public IMessage getMessage() {
      return null;
   }

   public void insertAfter(IMessage referMessage, IMessage message) {
      // A referMessage that is not in the list, compared with equals, leaves the list unchanged.
      // With [a, b], insertAfter(a, c) gives [a, c, b].
      int i = messages.indexOf(referMessage);
      if(i != -1) {
         messages.add(i + 1, message);
      }
   }

   public void insertBefore(IMessage referMessage, IMessage message) {
      // With [a, b], insertBefore(a, c) gives [c, a, b].
      int i = messages.indexOf(referMessage);
      if(i != -1) {
         messages.add(i, message);
      }
   }

}
