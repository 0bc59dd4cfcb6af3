/*
 * Base for rows tied to one message. It keeps the message, its account, a local flag, the
 * selection state and the list position, plus read and starred values copied from the message.
 * Those copies change only in the constructor and in updateMessage, so they can differ from the
 * live message until updateMessage runs.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.eldaren.email.api.model.IAccount;
import com.eldaren.email.api.model.IBaseAccount;
import com.eldaren.email.api.model.IBody;
import com.eldaren.email.api.model.IMessage;

public abstract class BaseMessageItem extends BaseConversationItem {
   private final IMessage message;
   private final IBaseAccount account;
   private final boolean local;
   protected boolean selected = false;
   /**
    * Stays -1 until setPosition is called.
    */
   private int position = -1;

   private boolean read;
   private boolean starred;

   public BaseMessageItem(IBaseAccount account, boolean local, IMessage message, BorderState borderState) {
      this.account = account;
      this.local = local;
      this.message = message;
      this.read = message.isRead();
      this.starred = message.isFlagged();
      // notifyUpdate finds no observer at this point, so constructing an item fires no update.
      setBorderState(borderState);
   }

   /**
    * Only the read and starred copies come from the argument; getMessage still returns the message
    * given to the constructor. Overrides must call this method.
    */
   @CallSuper
   public void updateMessage(IMessage message) {
      this.read = message.isRead();
      this.starred = message.isFlagged();
   }

   public int getPosition() {
      return position;
   }

   @NonNull
   public IMessage getMessage() {
      return message;
   }

   public void setPosition(int position) {
      this.position = position;
   }

   public boolean isLocal() {
      return local;
   }

   public IBaseAccount getAccount() {
      return account;
   }

   public IAccount getMailAccount() {
      return message.getAccount();
   }

   /**
    * For the default mail account the size is the message size. Otherwise it is the body's content
    * length, so a message on another account with no body reports 0.
    */
   public int getSize() {
      int size;

      if (getMailAccount().isDefault()) {
         size = message.getMessageSize();
      } else {
         IBody body = null;
         if (message.hasBody()) {
            body = message.getBody();
         }
         size = body == null ? 0 : body.getContentLength();
      }

      return size;
   }

   public boolean isSelected() {
      return selected;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   public boolean isRead() {
      return read;
   }

   public boolean isStarred() {
      return starred;
   }
}
