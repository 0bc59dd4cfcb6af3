/*
 * Base for status rows whose label follows a three-state machine. Subclasses supply the normal and
 * error texts, and getLabel resolves the stored resource id.
 */
package com.eldaren.email.ui.list.info;

import com.eldaren.email.accountsetup.AppRuntime;

public abstract class StatusItem {
    protected int textResId;
    protected StatusItem.State state;

    public StatusItem() {
        this.state = StatusItem.State.IDLE;
    }

    public StatusItem.State getState() {
        return this.state;
    }

    public CharSequence getLabel() {
        return this.textResId == 0?null:AppRuntime.getResources().getText(this.textResId);
    }

    /**
     * Recomputes textResId. IDLE asks the subclass, SYNCING clears it so getLabel returns null,
     * and ERROR uses the error text.
     */
    public void setState(StatusItem.State state) {
        this.state = state;
        switch(state) {
            case IDLE:
                this.textResId = this.getTextResId();
                break;
            case SYNCING:
                this.textResId = 0;
                break;
            case ERROR:
                this.textResId = this.getErrorResId();
        }

    }

    public abstract boolean isEnabled();

    protected abstract int getTextResId();

    protected abstract int getErrorResId();

    public static enum State {
        SYNCING,
        IDLE,
        ERROR
    }
}
