/*
 * Forwards delete and update events to an observer held only weakly, so registration does not keep
 * that observer alive. Once the observer has been collected, the next event removes this wrapper
 * from the target entity instead.
 */
package com.eldaren.email.model;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public class WeakEntityObserver implements EntityObserver {
	private final WeakReference<EntityObserver> observerRef;
	/**
	 * Held strongly so the wrapper can still unregister itself after its observer is gone.
	 */
	private final EntityBase target;

	public WeakEntityObserver(EntityObserver observer, EntityBase target) {
		// Both arguments are required; either one null throws InvalidParameterException.
		if(observer != null && target != null) {
			this.observerRef = new WeakReference<EntityObserver>(observer);
			this.target = target;
		} else {
			throw new InvalidParameterException("Null listener, or null target.");
		}
	}

	@Override
	public void onEntityDeleted(EntityBase entity) {
		EntityObserver observer = observerRef.get();
		if(observer != null) {
			observer.onEntityDeleted(entity);
		} else {
			unregisterSelf();
		}

	}

	@Override
	public void onEntityUpdated(EntityBase entity) {
		EntityObserver observer = observerRef.get();
		if(observer != null) {
			observer.onEntityUpdated(entity);
		} else {
			unregisterSelf();
		}
	}

	private void unregisterSelf() {
		target.removeObserver(this);
	}

	/**
	 * Returns null once the observer is collected; trees compare this result by identity when
	 * removing.
	 */
	public EntityObserver getObserver() {
		return observerRef.get();
	}
}
