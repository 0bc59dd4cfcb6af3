/*
 * Called from an item's notifyUpdate when that item's shown state changes.
 */
package com.eldaren.email.ui.reader.item;

public interface IConversationItemUpdateObserver {
   void onItemUpdated();
}
