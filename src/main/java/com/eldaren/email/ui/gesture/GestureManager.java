/*
 * Routes touch events and back presses to registered gestures and arbitrates between them by
 * priority. Registered gestures sit in a priority queue with HIGH before NORMAL; running ones sit
 * in a list. When a HIGH gesture starts, every other enabled gesture is disabled. When a gesture
 * finishes and no HIGH gesture is still running, every disabled gesture is enabled again. Every
 * public method is synchronized on the manager, so register, reportStart, reportFinish and
 * dispatch never interleave.
 */
package com.eldaren.email.ui.gesture;

import android.view.MotionEvent;

import com.eldaren.email.log.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

public class GestureManager {
    private final static String TAG = GestureManager.class.getSimpleName();
    /**
     * The ordinal difference puts HIGH (0) before NORMAL (1): comparing a HIGH gesture with a
     * NORMAL one gives -1.
     */
    Queue<AbsGesture> gestures = new PriorityQueue<>(8, new Comparator<AbsGesture>() {
        @Override
        public int compare(AbsGesture lhs, AbsGesture rhs) {
            return lhs.getPriority().ordinal() - rhs.getPriority().ordinal();
        }
    });
    
    /**
     * Holds no duplicates, because reportStart returns early for a gesture already present.
     */
    List<AbsGesture> runningGestures = new LinkedList<>();
    
    public synchronized void register(AbsGesture gesture) {
        if (gesture == null) {
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "register >>> " + gesture.getClass().getSimpleName());
        }
        // Set before setEnabled below, since disabling a gesture asks the manager whether it is
        // running.
        gesture.setManager(this);
            // Registering the same gesture again adds no second entry and only recomputes its
            // enabled flag.
            if (!gestures.contains(gesture)) {
            gestures.add(gesture);
        }
        // A new gesture starts disabled while any HIGH gesture runs, so it cannot compete with it.
        boolean enabled = true;
        for (AbsGesture exist : runningGestures) {
            if (exist.getPriority() == AbsGesture.Priority.HIGH) {
                if (LogUtils.DEBUG) {
                    LogUtils.debug(TAG, "High priority gesture running >>> " + exist.getClass().getSimpleName());
                }
                enabled = false;
                break;
            }
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "set gesture %s enable >>> %s", gesture.getClass().getSimpleName(), enabled);
        }
        gesture.setEnabled(enabled);
        logState();
    }
    
    public synchronized void unregister(AbsGesture gesture) {
        if (gesture == null) {
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "unregister >>> " + gesture.getClass().getSimpleName());
        }
        // Finishing first means setEnabled(false) finds the gesture no longer running and does not
        // call onCancel.
        reportFinish(gesture);
        gesture.setEnabled(false);
        gestures.remove(gesture);
        logState();
    }
    
    public synchronized void reportStart(AbsGesture gesture) {
        if (gesture == null) {
            return;
        }
        // Starts from unregistered gestures and repeated starts are ignored.
        if (!gestures.contains(gesture)) {
            return;
        }
        if (runningGestures.contains(gesture)) {
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "reportStart >>> " + gesture.getClass().getSimpleName());
        }
        runningGestures.add(gesture);
        // A gesture that was running when disabled gets onCancel but stays in runningGestures
        // until it reports finish.
        disableOthers(gesture);
    }
    
    public synchronized void reportFinish(AbsGesture gesture) {
        if (gesture == null) {
            return;
        }
        if (!gestures.contains(gesture)) {
            return;
        }
        if (!runningGestures.contains(gesture)) {
            return;
        }
        if (LogUtils.DEBUG) {
            LogUtils.debug(TAG, "reportFinish >>> " + gesture.getClass().getSimpleName());
        }
        runningGestures.remove(gesture);
        // Re-enables every registered gesture that is disabled, unless a HIGH gesture still runs.
        for (AbsGesture running : runningGestures) {
            if (running.getPriority() == AbsGesture.Priority.HIGH) {
                return;
            }
        }
        enableGestures();
    }
    
    public synchronized boolean isRunning(AbsGesture gesture) {
        return runningGestures.contains(gesture);
    }
    
    /**
     * Unlike reportFinish, this re-enables disabled gestures even while a HIGH gesture runs.
     */
    public synchronized void refresh() {
        enableGestures();
    }
    
    public synchronized boolean dispatchTouchEvent(MotionEvent ev) {
        // A PriorityQueue's iterator is not in priority order, so the gestures are copied and
        // sorted; a NORMAL gesture then only sees the event if no enabled HIGH gesture consumed
        // it.
        List<AbsGesture> ordered = new ArrayList<>(gestures);
        // The cast holds because gestures is created as a PriorityQueue.
        Collections.sort(ordered, ((PriorityQueue<AbsGesture>) gestures).comparator());
        for (AbsGesture gesture : ordered) {
            if (gesture.isEnabled() && gesture.onDispatchTouchEvent(ev)) {
                if (LogUtils.DEBUG_TOUCH) {
                    LogUtils.debug(TAG, "onDispatchTouchEvent >>> action:%d >>> %s", ev.getAction(), gesture.getClass().getSimpleName());
                }
                return true;
            }
        }
        // Runs only when no enabled gesture consumed the event. It walks the queue in iterator
        // order and includes disabled gestures, stopping at the first one that claims the event.
        for (AbsGesture gesture : gestures) {
            if (gesture.onTouchAfterFinish(ev)) {
                if (LogUtils.DEBUG_TOUCH) {
                    LogUtils.debug(TAG, "stopTouchEventAfterFinish >>> action:%d >>> %s", ev.getAction(), gesture.getClass().getSimpleName());
                }
                return true;
            }
        }
        return false;
    }

    public synchronized boolean onBackPressed() {
        // Iterates the queue unsorted; the first gesture found that is enabled, running and
        // intercepts back consumes the press.
        for (AbsGesture gesture : gestures) {
            if (gesture.isEnabled() && isRunning(gesture) && gesture.interceptsBack()) {
                if (LogUtils.DEBUG) {
                    LogUtils.debug(TAG, "onBackPressed >>> %s", gesture.getClass().getSimpleName());
                }
                return true;
            }
        }
        return false;
    }

    private void disableOthers(AbsGesture current) {
        // A NORMAL gesture starting leaves the others untouched.
        if (current.getPriority() != AbsGesture.Priority.HIGH) {
            return;
        }
        for(AbsGesture other : gestures) {
            if (current != other && other.isEnabled()) {
                if (LogUtils.DEBUG) {
                    LogUtils.debug(TAG, "set disabled >>> " + other.getClass().getSimpleName());
                }
                other.setEnabled(false);
            }
        }
    }
    
    /**
     * Enables every disabled registered gesture, whatever disabled it.
     */
    private void enableGestures() {
        for(AbsGesture other : gestures) {
            if (!other.isEnabled()) {
                if (LogUtils.DEBUG) {
                    LogUtils.debug(TAG, "set enabled >>> " + other.getClass().getSimpleName());
                }
                other.setEnabled(true);
            }
        }
    }

    /**
     * Writes nothing unless debug logging is on.
     */
    private void logState() {
        if (!LogUtils.DEBUG) {
            return;
        }
        for (AbsGesture gesture : gestures) {
            LogUtils.verbose(TAG, "gesture >>> %s, priority: %s", gesture.getClass().getSimpleName(),
                    gesture.getPriority());
        }
        for (AbsGesture gesture : runningGestures) {
            LogUtils.verbose(TAG, "running gesture >>> %s, priority: %s",
                    gesture.getClass().getSimpleName(), gesture.getPriority());
        }
    }
}
