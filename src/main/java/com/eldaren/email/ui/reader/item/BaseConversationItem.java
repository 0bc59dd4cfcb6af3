/*
 * Holds the state every conversation row shares: a border state, an offset and a single update
 * observer. Changing the border state calls notifyUpdate, which forwards to the observer when one
 * is set; with no observer the update is dropped.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.NonNull;

public abstract class BaseConversationItem implements IConversationItem {
   @NonNull
   private BorderState borderState = BorderState.HIDE;
   protected IConversationItemUpdateObserver updateObserver;
   /**
    * Defaults to 0; setOffset does not notify the observer.
    */
   private int offset;

   @NonNull
   @Override
   public BorderState getBorderState() {
      return borderState;
   }

   @Override
   public void setBorderState(@NonNull BorderState borderState) {
      this.borderState = borderState;
      notifyUpdate();
   }

   @Override
   public int getOffset() {
      return offset;
   }

   public void setOffset(int offset) {
      this.offset = offset;
   }

   @Override
   public void setUpdateObserver(IConversationItemUpdateObserver updateObserver) {
      this.updateObserver = updateObserver;
   }

   @Override
   public void notifyUpdate() {
      if(null != updateObserver) {
         updateObserver.onItemUpdated();
      }
   }
}
