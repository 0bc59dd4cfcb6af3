/*
 * Detects a rightward swipe on the reader and reports it to the ReaderFragment given to the
 * constructor. Events are handled only while the effect runs and onDelegateTouch accepts them. A
 * mostly horizontal move past the touch slop starts a drag reported through onDrag, and lifting or
 * cancelling ends it with onSwipeCompleted or onSwipeCancelled. Completion comes from the
 * delegate's distance check or, failing that, a fling measured with a VelocityTracker.
 */
package com.eldaren.email.ui.list.effect;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.eldaren.email.ui.reader.ReaderFragment;
import com.eldaren.email.utils.email.UiUtilities;

public class ReaderEffect extends AbstractEffect {
    private IReaderEffectDelegate delegate;
    private boolean dragging = false;
    private float downX;
    private float downY;
    /**
     * Cleared once the finger moves left past the slop, blocking a drag until the next
     * ACTION_DOWN.
     */
    private boolean allowSwipe = true;
    private VelocityTracker velocityTracker;
    /**
     * Static, so each new ReaderEffect overwrites these values for all instances.
     */
    private static int minFlingVelocity;
    private static int maxFlingVelocity;
    private int touchSlop;
  
    public ReaderEffect(ReaderFragment fragment) {
        delegate = fragment;
        Activity activity = fragment.getActivity();
        minFlingVelocity = UiUtilities.getMinFlingVelocity(activity);
        maxFlingVelocity = UiUtilities.getMaxFlingVelocity(activity);
        touchSlop = UiUtilities.getTouchSlop(activity);
    }
    
    @Override
    public void init() {
        effectType = 767;
    }

    @Override
    public int getConflictMask() {
        return 256;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if(isRunning() && delegate.onDelegateTouch(event)) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                // Any tracker left from an unfinished gesture is recycled first, so only this
                // gesture's movements are measured.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                allowSwipe = true;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float deltaX = event.getX() - downX;
                if (dragging) {
                    dragging = false;
                    // The delegate's distance test wins; the fling test runs only when it rejects
                    // the drag.
                    if (delegate.shouldCompleteSwipe(deltaX)) {
                        handled = true;
                    } else {
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                            // Units of 1000 give pixels per second, capped at maxFlingVelocity.
                            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                            float xVelocity = velocityTracker.getXVelocity();
                            float yVelocity = velocityTracker.getYVelocity();
                            float absXVelocity = Math.abs(xVelocity);
                            float absYVelocity = Math.abs(yVelocity);
                            // A fling must go right, lie between the min and max speeds and be
                            // over twice as fast sideways; e.g. x 1200, y 500 passes since 1000 <
                            // 1200, y 700 fails.
                            if (xVelocity > 0 &&
                                    absXVelocity >= minFlingVelocity &&
                                    absXVelocity <= maxFlingVelocity &&
                                    absYVelocity * 2 < absXVelocity) {
                                handled = true;
                            }
                        }
                    }
                    if (handled) {
                        delegate.onSwipeCompleted();
                    } else {
                        delegate.onSwipeCancelled();
                    }
                    // The event is consumed whenever a drag ends, completed or cancelled.
                    handled = true;
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = event.getX() - downX;
                float deltaY = event.getY() - downY;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                }

                if (!dragging && allowSwipe) {
                    // Example with slop 8: moving 20 right and 5 down starts a drag (20 > 8, 20 >
                    // 10), and the origin moves here so later distances count from the drag start.
                    if (deltaX > touchSlop && Math.abs(deltaX) > Math.abs(deltaY) * 2) {
                        dragging = true;
                        downX = event.getX();
                        downY = event.getY();
                    }
                    if (deltaX < -touchSlop) {
                        allowSwipe = false;
                    }
                }

                if (dragging) {
                    // Negative distances are clamped to 0, so moving back past the start reports
                    // no movement.
                    delegate.onDrag(Math.max(deltaX, 0));
                    handled = true;
                }
                break;
    
            default:
                break;
            }
        }
        return handled;
    }
    
    /**
     * onDelegateTouch filters events, onDrag gets the current distance, and shouldCompleteSwipe
     * judges the horizontal distance before any fling check.
     */
    public static interface IReaderEffectDelegate {
        boolean onDelegateTouch(MotionEvent event);
        void onDrag(float dragDistance);
        boolean shouldCompleteSwipe(float deltaX);
        void onSwipeCancelled();
        void onSwipeCompleted();
    }

}
