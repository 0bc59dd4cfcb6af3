package com.eldaren.email.ui.cache;

import com.eldaren.email.ui.base.BaseFragment;

/**
 * Holds one untyped object for its fragment manager; ImageCache casts it back on retrieval.
 */
public class ImageCache$RetainFragment extends BaseFragment {
    private Object cachedObject;

    /**
     * Store a ImageCache object.
     *
     * @param object The ImageCache or similar object to store
     */
    public void setCachedObject(Object object) {
        this.cachedObject = object;
    }

    /**
     * Get the stored ImageCache object.
     *
     * @return the ImageCache or similar object previously stored
     */
    public Object getCachedObject() {
        return cachedObject;
    }

    @Override
    public boolean isPendingHidden() {
        return true;
    }
}
