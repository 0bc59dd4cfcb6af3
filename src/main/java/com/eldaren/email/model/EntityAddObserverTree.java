/*
 * Keeps a lazily created, synchronized list of add observers and forwards each added entity to all
 * of them. The tree is itself an observer, so trees can nest, and clearAll recurses into nested
 * trees. Notification copies the list under its lock and calls observers outside it. Observers may
 * therefore register or unregister while being notified, and an exception from one observer is
 * logged without stopping the rest.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EntityAddObserverTree implements EntityAddObserver {
    private List observers;

    /**
     * Adding is idempotent: a callback already in the list, by equals, is not added again; null
     * throws.
     */
    public final void addObserver(EntityAddObserver callback) {
        if(callback != null) {
            synchronized(getObserverList()) {
                if(!getObserverList().contains(callback)) {
                    getObserverList().add(callback);
                }
            }
        } else {
            throw new NullPointerException("callback == null");
        }
    }

    public final void removeObserver(EntityAddObserver callback) {
        synchronized(getObserverList()) {
            // A direct match is tried first; if none, the first weak wrapper whose referent is
            // this same instance (by identity) is removed instead.
            if(!getObserverList().remove(callback)) {
                // The observer may be registered through a weak wrapper
                Iterator iterator = getObserverList().iterator();

                EntityAddObserver tempCallback;
                do {
                    if(!iterator.hasNext()) {
                        return;
                    }

                    tempCallback = (EntityAddObserver)iterator.next();
                } while(!(tempCallback instanceof WeakEntityAddObserver) ||
                        callback != ((WeakEntityAddObserver)tempCallback).getObserver());

                iterator.remove();
            }
        }
    }

    /**
     * Nested trees are cleared before this list is emptied, so clearing the root also detaches the
     * observers of every nested tree.
     */
    public final void clearAll() {
        if(this.observers != null) {
            synchronized(getObserverList()) {
                Iterator iterator = this.observers.iterator();

                while(iterator.hasNext()) {
                    EntityAddObserver callback = (EntityAddObserver)iterator.next();
                    if(callback instanceof EntityAddObserverTree) {
                        ((EntityAddObserverTree)callback).clearAll();
                    }
                }

                this.observers.clear();
            }
        }

    }

    /**
     * Synchronized on the tree so two threads cannot each create a list; the list returned is also
     * the lock the other methods hold.
     */
    private synchronized List getObserverList() {
        if(this.observers == null) {
            this.observers = Collections.synchronizedList(new ArrayList());
        }

        return this.observers;
    }

    public void notifyEntityAdded(EntityBase entity) {
        // Until an observer is first added the list does not exist, so notifying is a no-op.
        if(this.observers != null) {
            EntityAddObserver[] each = new EntityAddObserver[0];
            synchronized(getObserverList()) {
                each = (EntityAddObserver[])getObserverList().toArray(each);
            }

            for (EntityAddObserver callback : each) {
                try {
                    callback.onEntityAdded(entity);
                } catch (Throwable e) {
                    LogUtils.logError(LogUtils.LogCategory.ENTITY, e, "error while handling item added event");
                }
            }
        }
    }

    @Override
    public void onEntityAdded(EntityBase entity) {
        notifyEntityAdded(entity);
    }
}
