/*
 * Caches up to MAX_SIZE (20) messages by id as a least-recently-used set behind one eagerly built
 * instance. messages holds the entries and recentKeys their use order, most recent first; get hits
 * and put move a key to the front, and overflow drops keys from the back. Each SmimeMessage that
 * leaves by replacement, removal, eviction or clearing gets reset(). Building the instance
 * registers a SecurityFacade error listener whose two callbacks empty the whole cache.
 */
package com.eldaren.email.mailutil;

import com.eldaren.email.model.SmimeMessage;
import com.eldaren.email.platform.security.SecurityFacade;
import com.eldaren.email.platform.security.SmimeProcessor;
import com.eldaren.email.sync.model.MessageItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class MessageCache {
    private static int MAX_SIZE = 20;
    private static MessageCache INSTANCE = new MessageCache();

    private HashMap<Long, MessageItem> messages;
    private LinkedList<Long> recentKeys;

    private MessageCache() {
        messages = new HashMap<Long, MessageItem>(MAX_SIZE);
        recentKeys = new LinkedList<Long>();
        SmimeProcessor.SmimeErrorListener listener = new SmimeProcessor.SmimeErrorListener() {
            @Override
            public void onMessage(String message) {
                clearAll();
            }

            @Override
            public void onDone() {
                clearAll();
            }
        };
        SecurityFacade.getInstance().setErrorListener(listener);
    }

    public static MessageCache getInstance() {
        return INSTANCE;
    }

    public MessageItem get(Long key) {
        if (key == null) return null;
        // Only a hit is touched; a miss leaves the order as it was.
        synchronized (this) {
            MessageItem item = messages.get(key);
            if (item != null) {
                touch(key);
            }

            return item;
        }
    }

    private void touch(Long key) {
        synchronized (this) {
            // The linear scan removes the key's old slot, so each key appears in recentKeys at
            // most once.
            Iterator<Long> iterator = recentKeys.iterator();
            while (iterator.hasNext()) {
                if (key.equals(iterator.next())) {
                    iterator.remove();
                    break;
                }
            }

            recentKeys.addFirst(key);
        }
    }

    public void put(Long key, MessageItem item) {
        if (key == null) return;
        synchronized (this) {
            MessageItem previous = messages.put(key, item);
            // Putting the same instance again does not reset it; a different SmimeMessage it
            // replaces is reset.
            if (previous != item && previous instanceof SmimeMessage) {
                ((SmimeMessage) previous).reset();
            }
            touch(key);

            if (messages.size() > MAX_SIZE) {
                evictOverflow();
            }
        }
    }

    public void remove(Long key) {
        if (key == null) return;
        synchronized (this) {
            MessageItem item = messages.remove(key);
            recentKeys.remove(key);
            if (item != null && item instanceof SmimeMessage) {
                ((SmimeMessage) item).reset();
            }
        }
    }

    private void evictOverflow() {
        synchronized (this) {
            // Takes keys from the tail, the least recently used: after 21 distinct puts with no
            // gets, the first key put is the one dropped.
            while (messages.size() > MAX_SIZE) {
                Long earliestKey = recentKeys.removeLast();
                if (earliestKey != null) {
                    MessageItem item = messages.remove(earliestKey);
                    if (item instanceof SmimeMessage) {
                        ((SmimeMessage) item).reset();
                    }
                }
            }
        }
    }

    /**
     * Runs from the SecurityFacade callbacks, resetting S/MIME entries before both structures are
     * emptied.
     */
    private void clearAll() {
        synchronized (this) {
            for (MessageItem item : messages.values()) {
                if (item != null && item instanceof SmimeMessage) {
                    ((SmimeMessage) item).reset();
                }
            }
            messages.clear();
            recentKeys.clear();
        }
    }
}
