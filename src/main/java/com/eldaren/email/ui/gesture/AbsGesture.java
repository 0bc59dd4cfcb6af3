/*
 * Base for touch gestures that a GestureManager coordinates. Each gesture has a fixed priority and
 * an enabled flag. It reports start and finish to the manager, which owns the running state.
 * setManager must run first (register does this) because isRunning, start and finish all call the
 * manager.
 */
package com.eldaren.email.ui.gesture;

import android.support.annotation.NonNull;
import android.view.MotionEvent;

public abstract class AbsGesture {

    /**
     * HIGH comes first, so its ordinal of 0 sorts ahead of NORMAL's 1 in the manager's comparator.
     */
    protected enum Priority {
        HIGH, NORMAL
    }

    private final Priority priority;
    @NonNull
    private GestureManager manager;
    private boolean enabled;

    protected AbsGesture(Priority priority) {
        this.priority = priority;
    }

    /**
     * Asked by {@link GestureManager#onBackPressed()} while this gesture is enabled and running.
     * @return true if the gesture consumes the back press
     */
    public boolean interceptsBack() {
        return false;
    }

    void setManager(@NonNull GestureManager manager) {
        this.manager = manager;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // onCancel runs only on a change from enabled to disabled while running, and before the
        // flag is cleared.
        if (this.enabled && !enabled && isRunning()) {
            onCancel();
        }
        this.enabled = enabled;
    }

    Priority getPriority() {
        return priority;
    }

    public final boolean isRunning() {
        return manager.isRunning(this);
    }

    public final void start() {
        manager.reportStart(this);
    }

    public final void finish() {
        // Finishing a gesture that is not running does nothing.
        if (manager.isRunning(this)) {
            manager.reportFinish(this);
        }
    }

    protected abstract void onCancel();

    public abstract boolean onDispatchTouchEvent(MotionEvent ev);

    protected abstract boolean onTouchAfterFinish(MotionEvent ev);

}
