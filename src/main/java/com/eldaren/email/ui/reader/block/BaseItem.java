/*
 * Base for reader rows: holds the fold state, a position and a set of change listeners.
 * notifyListeners does not call listeners at once. It posts a runnable to the platform, and that
 * runnable walks the listener set when it runs. dispose is final and only calls clearListeners, so
 * subclasses that register more listeners override clearListeners to release them.
 */
package com.eldaren.email.ui.reader.block;

import com.google.common.base.Preconditions;
import com.eldaren.email.platform.android.AndroidPlatform;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseItem implements ReaderItem {
    /**
     * New rows start hidden until a caller sets another state.
     */
    private FoldState state = FoldState.HIDE;
    private int position;
    /**
     * A HashSet ignores a listener added twice and gives no call order.
     */
    private Set<ItemChangeListener> listeners = new HashSet<ItemChangeListener>();

    @Override
    public FoldState getState() {
        return state;
    }

    @Override
    public void setState(FoldState state) {
        this.state = state;
    }

    @Override
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public final void dispose() {
        clearListeners();
    }

    public void clearListeners() {
        listeners.clear();
    }

    @Override
    public void addListener(ItemChangeListener listener) {
        // A null listener throws NullPointerException before the set changes.
        listeners.add(Preconditions.checkNotNull(listener));
    }

    public void removeListener(ItemChangeListener listener) {
        listeners.remove(Preconditions.checkNotNull(listener));
    }

    /**
     * Returns the live set, so callers see later additions and removals.
     */
    public Collection<ItemChangeListener> getListeners() {
        return listeners;
    }

    @Override
    public void notifyListeners() {
        AndroidPlatform.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The set is read when the posted runnable runs, so listeners added or removed
                // after posting but before it runs are counted.
                for (ItemChangeListener listener : listeners) {
                    listener.onItemChanged();
                }
            }
        });
    }
}
