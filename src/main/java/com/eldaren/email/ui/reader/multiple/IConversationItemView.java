/*
 * Declares no members of its own and only ties a conversation item type parameter to the item
 * update observer contract.
 */
package com.eldaren.email.ui.reader.multiple;

import com.eldaren.email.ui.reader.item.IConversationItem;
import com.eldaren.email.ui.reader.item.IConversationItemUpdateObserver;

public interface IConversationItemView<T extends IConversationItem> extends IConversationItemUpdateObserver {
}
