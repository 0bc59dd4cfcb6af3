/*
 * A view bound to one conversation item type that also observes updates to that item.
 */
package com.eldaren.email.ui.reader.widget;

import com.eldaren.email.ui.reader.item.IConversationItem;
import com.eldaren.email.ui.reader.item.IConversationItemUpdateObserver;

public interface IConversationOverlayView<T extends IConversationItem> extends IConversationItemUpdateObserver {
    void setItem(T item);
}
