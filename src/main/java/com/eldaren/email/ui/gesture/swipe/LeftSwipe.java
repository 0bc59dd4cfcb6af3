/*
 * Tracks a horizontal drag on a touched item through a state machine, and leaves all view lookup,
 * offset and animation work to an ILeftSwipeDelegate. A down over an item starts DETECTING with a
 * velocity tracker. A mostly horizontal leftward move past the touch slop switches to SWIPING,
 * which drags the offset. On release, a drag past a third of the button width or a leftward fling
 * opens the swipe; anything else closes it. Closing is animated by the delegate and completed on
 * the main thread, where the state becomes CLOSED and the reset callbacks run.
 */
package com.eldaren.email.ui.gesture.swipe;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class LeftSwipe extends AbsGesture{
    private static final String TAG = LeftSwipe.class.getSimpleName();
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    @NonNull
    ILeftSwipeDelegate delegate;
    private float downX;
    private float downY;
    /**
     * Read from getMaxOffset at each DETECTING; the open offset is openTarget minus buttonWidth.
     * Stays -1 until then.
     */
    private int openTarget = -1;
    /**
     * Starts at 1, below the 2 that transitionTo checks, so the delegate's width is read at the
     * first DETECTING and read again while it stays below 2.
     */
    private int buttonWidth = 1;
    /**
     * Item position recorded by a down on an open swipe; -1 means none, and the CLOSING transition
     * restores -1.
     */
    private int swipePosition = -1;
    private long resetDuration;
    State state = State.CLOSED;
    private VelocityTracker velocityTracker;
    /**
     * True from OPEN until CLOSING; it picks which move rule and offset formula apply.
     */
    private boolean swipingFromOpen;
    /**
     * Set by a down while OPEN, then read and cleared by the next up or cancel, which calls
     * onSwipeEnd and reports the event handled only in that case.
     */
    private boolean wasOpenOnDown;
    ISwipeResetCallback resetCallback;
    Handler handler;


    public LeftSwipe(@NonNull ILeftSwipeDelegate delegate){
        super(Priority.NORMAL);
        this.delegate = delegate;
        handler = new Handler(Looper.getMainLooper());
        minFlingVelocity = UiUtilities.getMinFlingVelocity(UIEnvironmentUtils.getContext());
        maxFlingVelocity = UiUtilities.getMaxFlingVelocity(UIEnvironmentUtils.getContext());
        resetDuration = UiUtilities.getShortAnimTime(UIEnvironmentUtils.getContext());
        touchSlop = UiUtilities.getTouchSlop(UIEnvironmentUtils.getContext());
    }

    public void setResetCallback(ISwipeResetCallback resetCallback) {
        this.resetCallback = resetCallback;
    }

    public void reset() {
        closeSwipe(null);
    }

    @Override
    protected boolean onTouchAfterFinish(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDispatchTouchEvent(MotionEvent event) {
        if(!isEnabled() || !delegate.canSwipe()) return false;
        boolean handled = false;
        View item;
        switch(event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (LogUtils.VERBOSE) {
                    LogUtils.debug(TAG, "ACTION_DOWN (" + event.getX() + "," + event.getY() + ") >>> " + state);
                }
                item = delegate.findItemView(event);
                if(state == State.OPEN) {
                    wasOpenOnDown = true;
                }
                // A down on another item, or on empty space, closes the current swipe. A DETECTING
                // swipe is kept when another item is hit, so tracking just restarts on that item.
                if(delegate.getSwipingView() != item && state != State.CLOSED) {
                    if (state != State.DETECTING || item == null) {
                        closeSwipe(null);
                    }
                    if(item == null) {
                        // Touch is outside of any item
                        break;
                    }
                }

                downX = event.getX();
                downY = event.getY();
                // Still OPEN here means the down landed on the open item itself; its position is
                // kept so the up can close and reset it.
                if (state == State.OPEN) {
                    swipePosition = delegate.findPosition(event);
                    handled = true;
                    break;
                } else if ((state == State.CLOSING
                        || state == State.CLOSED
                        || state == State.DETECTING) && item != null){
                    delegate.setSwipingView(item);
                    if (velocityTracker != null) {
                        velocityTracker.recycle();
                    }
                    // Each gesture gets a fresh tracker, and the old one is recycled first.
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                    transitionTo(State.DETECTING);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (LogUtils.VERBOSE) {
                    LogUtils.debug(TAG, "ACTION_MOVE (" + event.getX() + "," + event.getY() + ") >>> " + state);
                }

                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Moves are ignored while closed or closing, until a new down starts DETECTING.
                if (state == State.CLOSED || state == State.CLOSING) {
                    break;
                }

                if (velocityTracker != null){
                    velocityTracker.addMovement(event);
                }

                // If we are moving vertically faster than we are horizontally, don't start
                // a drag.
                if (state != State.SWIPING) {
                    // From OPEN, a mostly horizontal move beyond the slop re-anchors the down
                    // point; if that point lies right of openTarget, the swipe ends and closes.
                    if (swipingFromOpen
                            && Math.abs(dx) > touchSlop
                            && Math.abs(dy) * 2 < Math.abs(dx)) {
                        downX = event.getX();
                        downY = event.getY();
                        if(downX > openTarget) {
                            delegate.onSwipeEnd();
                            closeSwipe(null);
                            handled = true;
                            break;
                        }
                    } else  if (!swipingFromOpen
                            && dx < 0 - touchSlop
                            && Math.abs(dy) * 2 < Math.abs(dx)
                            ) {
                        transitionTo(State.SWIPING);
                    }
                }

                if(state == State.SWIPING) {
                    // The offset is clamped to 0 or less so the item never drags right: dx -80
                    // gives -80, dx 30 gives 0. From open, with openTarget 300 and buttonWidth
                    // 200, dx -150 gives min(-50, 0) = -50.
                    int position = swipingFromOpen ? (int) Math.min(dx + (openTarget - buttonWidth), 0) : (int) Math.min(dx, 0);
                    handled = true;
                    delegate.setSwipeOffset(position, false);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (LogUtils.VERBOSE) {
                    LogUtils.debug(TAG, "ACTION_CANCEL/ACTION_UP (" + event.getX() + "," + event.getY() + ") >>> " + state);
                }
                // Captured before clearing, so every up or cancel resets the flag for the next
                // gesture.
                boolean wasOpen = wasOpenOnDown;
                wasOpenOnDown = false;
                if(state == State.CLOSED){
                    //do nothing
                } else if(state == State.DETECTING) {
                    closeSwipe(null);
                } else if(state == State.OPEN && swipePosition != -1) {
                    closeItemAt(swipePosition);
                    resetTracking();
                    handled = true;
                    break;
                } else {
                    if (state == State.SWIPING && !swipingFromOpen) {
                        float dx2 = event.getX() - downX;
                        // The distance rule comes first: buttonWidth 300 needs more than 100 px,
                        // so dx2 -120 opens, dx2 +120 closes, and dx2 -60 falls back to the fling
                        // test.
                        if (Math.abs(dx2) > buttonWidth / 3f) {
                            if (dx2 < 0) {
                                handled = true;
                            }
                        } else if (velocityTracker != null){
                            velocityTracker.addMovement(event);
                            // Velocity in pixels per second, capped at maxFlingVelocity.
                            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                            float velocityX = velocityTracker.getXVelocity();
                            float velocityY = velocityTracker.getYVelocity();
                            float absVelocityX = Math.abs(velocityX);
                            float absVelocityY = Math.abs(velocityY);

                            // A fling opens only when it is leftward, within the min/max range,
                            // and more than twice as fast horizontally as vertically.
                            if (velocityX < 0 && absVelocityX >= minFlingVelocity
                                    && absVelocityX <= maxFlingVelocity
                                    && absVelocityY * 2 < absVelocityX) {
                                if(velocityX < 0) {
                                    handled = true;
                                }
                            }
                        }
                        // Here handled is the open decision; the event is then reported handled
                        // either way.
                        if(handled) {
                            transitionTo(State.OPEN);
                        } else {
                            closeSwipe(null);
                        }
                        handled = true;
                        break;
                    }
                    // Remaining cases, such as CLOSING or OPEN with no recorded position, close
                    // only if the gesture began on an open swipe.
                    if(wasOpen) {
                        closeSwipe(null);
                    }
                }
                if(wasOpen) {
                    delegate.onSwipeEnd();
                }
                handled = wasOpen;
                break;
            default:
                break;
        }
        return handled;
    }

    @Override
    public boolean interceptsBack() {
        // Back closes any swipe and is always consumed, even when nothing was open, because
        // closeSwipe does nothing when already closed.
        closeSwipe(null);
        return true;
    }

    @Override
    public void onCancel() {
        closeSwipe(null);
    }

    /**
     * Illegal transitions are only logged and the move still happens, except CLOSED, which applies
     * only from CLOSING, so a swipe restarted before the close completes is not hidden.
     */
    private void transitionTo(State targetState) {
        State oldState = state;
        switch(targetState) {
            case DETECTING:
                if(state != State.CLOSED && state != State.CLOSING && state != State.DETECTING) {
                    logIllegalTransition(state, targetState);
                }
                openTarget = delegate.getMaxOffset();
                if(buttonWidth < 2) {
                    buttonWidth = delegate.getButtonWidth();
                }
                state = State.DETECTING;
                break;
            case OPEN:
                if(state != State.SWIPING) {
                    logIllegalTransition(state, targetState);
                }
                // Animates to openTarget minus buttonWidth, e.g. 300 - 200 = 100, and drops the
                // tracker because the drag is over.
                delegate.animateOpen(openTarget - buttonWidth, resetDuration);
                swipingFromOpen = true;
                resetTracking();
                state = targetState;
                break;

            case CLOSING:
                if(state != State.OPEN && state != State.DETECTING && state != State.SWIPING) {
                    logIllegalTransition(state, targetState);
                }
                swipingFromOpen = false;
                swipePosition = -1;
                state = targetState;
                resetTracking();
                break;

            case CLOSED:
                if(state == State.CLOSING ) {
                    state = State.CLOSED;
                    // The swiping view is hidden and detached only when a close finishes.
                    delegate.setVisibility(android.view.View.GONE);
                    delegate.setSwipingView(null);
                }
                break;
            case SWIPING:
                if(state != State.DETECTING && state != State.OPEN) {
                    logIllegalTransition(state, targetState);
                }
                state = targetState;
                delegate.setVisibility(android.view.View.VISIBLE);
                // start() is called only on entering SWIPING; the close completion calls finish().
                start();
                break;
            default:
                state = targetState;
                break;
        }
        logStateChange(oldState, state);
    }

    /**
     * Wraps resetItem so it runs after the close animation, using the position captured at call
     * time.
     */
    private void closeItemAt(final int pos) {
        closeSwipe(new ISwipeResetCallback() {
            @Override
            public void onReset() {
                delegate.resetItem(pos);
            }
        });
    }

    /**
     * Does nothing when already closed or closing, so repeated calls start only one close
     * animation. The completion is posted to the main handler so it runs after the transition to
     * CLOSING below, even if animateClose calls it at once; otherwise transitionTo(CLOSED) would
     * find a non-CLOSING state and do nothing.
     */
    private void closeSwipe(final ISwipeResetCallback callback) {
        if(state == State.CLOSED || state == State.CLOSING) {
            return;
        }
        delegate.animateClose(resetDuration, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If a new down restarted DETECTING during the close, the CLOSED
                        // transition is skipped, but finish() and both callbacks still run.
                        if (state != State.CLOSED) {
                            transitionTo(State.CLOSED);
                            if(state != State.OPEN) {
                                finish();
                            }
                            if (callback != null) {
                                callback.onReset();
                            }
                            // The per-call callback runs first; the shared reset callback fires
                            // once and is then dropped.
                            if (resetCallback != null) {
                                resetCallback.onReset();
                                resetCallback = null;
                            }
                        }
                    }
                });
            }
        });
        transitionTo(State.CLOSING);
    }

    /**
     * Called on OPEN, on CLOSING and after closing an item, so no tracker outlives a gesture.
     */
    private void resetTracking(){
        if (velocityTracker != null) {
            velocityTracker.recycle();
        }
        velocityTracker = null;
        downX = 0;
        downY = 0;
    }

    private void logIllegalTransition(State oldState, State newState) {
        LogUtils.e(LogUtils.LogCategory.APP, "Can not move SwipeEffect from "+oldState+" to "+newState);
    }

    private void logStateChange(State oldState, State newState) {
        if(LogUtils.DEBUG) {
            LogUtils.debug("Swipe", "【State change】"+oldState+" >>> "+newState);
        }
    }

    public interface ISwipeResetCallback {
        void onReset();
    }

    /**
     * CLOSED is idle, DETECTING tracks a down, SWIPING drags, OPEN rests at the button offset, and
     * CLOSING waits for the close animation.
     */
    enum  State {
        CLOSED,
        DETECTING,
        SWIPING,
        CLOSING,
        OPEN
    }
}
