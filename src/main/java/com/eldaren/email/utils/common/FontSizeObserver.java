/*
 * Maps the inherited zoom state to a font scale factor, through one shared instance that is
 * created lazily under a lock.
 */
package com.eldaren.email.utils.common;

public class FontSizeObserver extends ZoomInOutManager.ZoomInOutObserver {

	private static FontSizeObserver instance;

	public synchronized static FontSizeObserver getInstance() {
		if (instance == null) {
			instance = new FontSizeObserver();
		}
		return instance;
	}

	public float getFontScale() {
		switch (zoomState) {
		case SIMPLIFY:
		case SMALL:
			return 0.9F;
		case NORMAL:
			return 1.0F;
		case LARGE:
			return 1.2F;
		}
		// Any state without a case of its own falls back to unscaled text.
		return 1.0F;
	}
}
