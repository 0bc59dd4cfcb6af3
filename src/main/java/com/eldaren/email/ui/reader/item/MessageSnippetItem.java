/*
 * Row showing one message as a snippet, adding expanded, sent-by-me and encrypted flags to the
 * base message state. sentByMe and encrypted are fixed at construction. update refreshes the read
 * and starred copies, sets expanded and notifies the observer, whereas setExpanded changes the
 * flag silently.
 */
package com.eldaren.email.ui.reader.item;

import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IMessage;
import com.eldaren.email.utils.email.MessageUtils;

public class MessageSnippetItem extends BaseMessageItem {
   private boolean expanded;
   private final boolean sentByMe;
   private final boolean encrypted;

   public MessageSnippetItem(IMessage message, IBaseAccount account, boolean isLocal, boolean expand,
                             BorderState borderState) {
      super(account, isLocal, message, borderState);
      sentByMe = MessageUtils.isToAccount(message);
      encrypted = message.isEncrypted();
      expanded = expand;
   }

   @Override
   public IConversationItem$OverlayItemType getOverlayItemType() {
      return IConversationItem$OverlayItemType.MESSAGE_SNIPPET;
   }

   public void update(IMessage message, boolean expand) {
      updateMessage(message);
      expanded = expand;
      notifyUpdate();
   }

   public boolean isSentByMe() {
      return sentByMe;
   }

   public boolean isEncrypted() {
      return encrypted;
   }

   public boolean isExpanded() {
      return expanded;
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   /**
    * Reads isStarred from the message each time, unlike the inherited isStarred, which returns the
    * flagged value copied earlier.
    */
   public boolean isFlagged() {
      return getMessage().isStarred();
   }

   public String getSnippetText() {
      return getMessage().getReplyToText();
   }
}
