/*
 * Keeps a lazily created, synchronized list of observers and fans out delete and update events for
 * an entity to each of them. The tree is itself an observer, so trees can nest, and clearAll
 * recurses into nested trees. Both events call observers on a snapshot taken under the list lock,
 * so observers may unregister while being notified, and a failing observer is logged without
 * stopping the rest.
 */
package com.eldaren.email.model;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.log.LogUtils.LogCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EntityObserverTree implements EntityObserver {
	private List observers;

	/**
	 * Adding is idempotent: a callback already in the list, by equals, is not added again; null
	 * throws.
	 */
	public final void addObserver(EntityObserver callback) {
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

	public final void removeObserver(EntityObserver callback) {
		// If nothing was ever added, there is no list, and removal does nothing.
		if(observers != null) {
			synchronized(observers) {
				// A direct match is tried first; if none, the first weak wrapper whose referent is
				// this same instance (by identity) is removed.
				if(!getObserverList().remove(callback)) {
					// The observer may be registered through a weak wrapper
					Iterator iterator = getObserverList().iterator();

					EntityObserver tempCallback;
					do {
						if(!iterator.hasNext()) {
							return;
						}

                        tempCallback = (EntityObserver)iterator.next();
					} while(!(tempCallback instanceof WeakEntityObserver) ||
							callback != ((WeakEntityObserver)tempCallback).getObserver());

					iterator.remove();
				}
			}
		}
	}

	/**
	 * Nested trees are cleared before this list is emptied, so clearing the root also detaches the
	 * observers of every nested tree.
	 */
	public final void clearAll() {
		if(this.observers != null) {
			synchronized (getObserverList()) {
                Iterator iterator = getObserverList().iterator();
                while(iterator.hasNext()) {
                    EntityObserver callback = (EntityObserver)iterator.next();
					if(callback instanceof EntityObserverTree) {
						((EntityObserverTree)callback).clearAll();
					}
				}

				getObserverList().clear();
			}
		}

	}

	/**
	 * Synchronized on the tree so only one list is ever created; that list is also the lock the
	 * other methods use.
	 */
	private synchronized List getObserverList() {
		if(this.observers == null) {
			this.observers = Collections.synchronizedList(new ArrayList());
		}

		return this.observers;
	}

	@Override
	public void onEntityDeleted(EntityBase entity) {
		if(this.observers != null) {
            // A snapshot is used so callbacks that remove themselves do not disturb this loop.
            EntityObserver[] each = snapshotObservers();

            for (EntityObserver callback : each) {
                try {
                    callback.onEntityDeleted(entity);
                } catch (Throwable e) {
                    LogUtils.logError(LogUtils.LogCategory.ENTITY, e, " error while handling item delete event");
                }
            }
		}
	}

    @Override
	public void onEntityUpdated(EntityBase entity) {
		if(this.observers != null) {
            EntityObserver[] each = snapshotObservers();
            for (EntityObserver callback : each) {
                try {
                    callback.onEntityUpdated(entity);
                } catch (Throwable e) {
                    LogUtils.logError(LogUtils.LogCategory.ENTITY, e, " error while handling item update event");
                }
            }
		}
	}

    /**
     * Copies the list while holding its lock and returns an array that later registrations do not
     * change.
     */
    private EntityObserver[] snapshotObservers() {
        EntityObserver[] each = new EntityObserver[0];
        synchronized(getObserverList()) {
            each = (EntityObserver[])getObserverList().toArray(each);
        }
        return each;
    }
}
