/*
 * Contract every conversation row meets: a border state, an offset, one update observer with
 * notifyUpdate to call it, the row's layout type and an optional message.
 */
package com.eldaren.email.ui.reader.item;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.eldaren.email.api.model.IMessage;

public interface IConversationItem {
   @Nullable
   BorderState getBorderState();

   void setBorderState(@NonNull BorderState borderState);

   void setUpdateObserver(IConversationItemUpdateObserver updateObserver);

   int getOffset();

   void notifyUpdate();

   IConversationItem$OverlayItemType getOverlayItemType();

   @Nullable
   IMessage getMessage();
}
