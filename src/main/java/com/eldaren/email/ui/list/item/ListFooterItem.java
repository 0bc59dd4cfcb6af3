/*
 * Base footer for lists that maps a load state to a text resource, with subclasses supplying the
 * idle and error strings and whether more items exist.
 */
package com.eldaren.email.ui.list.item;

import com.eldaren.email.utils.android.UIEnvironmentUtils;

/**
 * This class is used to provide an info field at the end of conversation lists
 */
public abstract class ListFooterItem {
    /**
     * Starts IDLE, but textResId stays 0 until setLoadState is called.
     */
    protected LoadState loadState = LoadState.IDLE;
    protected int textResId;

    abstract public boolean hasMore();

    abstract protected int getIdleTextResId();
    abstract protected int getErrorTextResId();

    public LoadState getLoadState() {
        return loadState;
    }

    /**
     * A resource id of 0 means no text and gives null.
     */
    public CharSequence getText() {
        return textResId == 0 ? null : UIEnvironmentUtils.getResources().getText(textResId);
    }

    /**
     * The text is resolved when the state is set, not when read; SYNCING clears it, and the
     * LoadState constant keeps whatever the previous state chose. Subclass fields used by
     * getIdleTextResId must be set before the first call.
     */
    public void setLoadState(LoadState loadState) {
        this.loadState = loadState;
        switch (this.loadState) {
            case IDLE:
                this.textResId = getIdleTextResId();
                break;
            case ERROR:
                textResId = getErrorTextResId();
                break;
            case SYNCING:
                textResId = 0;
                break;
            case LoadState:
                break;
        }
    }

    public enum LoadState {
        SYNCING,
        IDLE,
        LoadState,
        ERROR
    }
}
