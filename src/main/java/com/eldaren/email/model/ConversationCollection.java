package com.eldaren.email.model;

import com.eldaren.email.api.model.EntityCollection;
import com.eldaren.email.api.model.IConversation;

import java.util.Comparator;

public class ConversationCollection extends EntityCollection<IConversation> {

	public ConversationCollection(Comparator<IConversation> conversationComparator) {
		super(conversationComparator);
	}

	/**
	 * Counts conversations whose isRead is false, skipping nulls, under the collection's read
	 * lock.
	 */
	public int getUnreadCount() {
        try {
            lock.readLock().lock();
            int count = 0;
            for (IConversation c : itemList) {
                if (c != null && !c.isRead()) {
                    ++count;
                }
            }
            return count;
        } finally {
            lock.readLock().unlock();
        }
	}

    public boolean containsConversation(Conversation conversation) {
        try {
            lock.readLock().lock();
            // Membership is decided by id alone.
            return itemsById.get(conversation.getId()) != null;
        } finally {
            lock.readLock().unlock();
        }
    }
}
