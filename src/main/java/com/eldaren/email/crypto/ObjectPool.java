/*
 * Free list kept under one lock; BlockReader and BlockWriter each own a static instance. obtain
 * pops the head, or returns null when the list is empty so the caller builds a new object, and
 * recycle pushes an item back.
 */
package com.eldaren.email.crypto;

import com.eldaren.email.log.Logger2;

// Keeps up to 50 recycled items in a linked free list.
class ObjectPool {
    private final Object lock = new Object();
    private int count = 0;
    private PoolItem head;

    interface PoolItem {
        PoolItem getNext();
        void setRecycled(boolean recycled);
        boolean setNext(PoolItem item);
        boolean isRecycled();
    }

    PoolItem obtain() {
        synchronized (lock) {
            PoolItem item = null;
            if (head != null) {
                item = head;
                head = item.getNext();
                item.setNext(null);
                --count;
                item.setRecycled(false);
            }

            return item;
        }
    }

    void recycle(PoolItem item) {
        if (item == null) {
            return;
        }

        // An item already in the list is refused, so a double recycle cannot link it twice.
        if (item.isRecycled()) {
            Logger2.debug("ObjectPool", "This object cannot be recycled because it is recycled before");
            return;
        }

        synchronized (lock) {
            // When the list is full, or when setNext refuses the current head, the item is simply
            // dropped.
            if (count < 50 && item.setNext(head)) {
                head = item;
                ++count;
                item.setRecycled(true);
            }
        }
    }
}
