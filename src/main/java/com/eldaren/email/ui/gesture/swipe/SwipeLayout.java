/*
 * Abstract row that can be dragged horizontally to reveal a SwipeActionView and trigger a list
 * action. A GestureDetector sees every touch and its listener decides the swipe direction.
 * onInterceptTouchEvent claims the gesture once a direction is latched, and onTouchEvent drags the
 * row. On release the row either animates out with a selected action or bounces back. State runs
 * CLOSED → LEFT_SWIPING/RIGHT_SWIPING → SETTLING → CLOSED, and reaching CLOSED runs the pending
 * action and clears the action view. Subclasses supply the views, the per-side action lists and
 * action handling.
 */
package com.eldaren.email.ui.gesture.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;

import com.eldaren.email.attachment.ViewUtils;
import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.list.ListAction;

import java.util.List;

public abstract class SwipeLayout extends FrameLayout {
    private GestureDetector gestureDetector;
    private SwipeGestureListener gestureListener;
    /**
     * Static, so each new instance overwrites one value shared by all: 8 dp of travel back from
     * the gesture's extreme x needed to call a direction.
     */
    private static int swipeSlop;

    /**
     * Moves the row off screen, or snaps it back with overshoot, after a release that selected an
     * action; resetAnimator is the 300 ms bounce back used when no action was selected.
     */
    private ValueAnimator swipeAnimator;
    private ValueAnimator resetAnimator;

    private SwipeState swipeState = SwipeState.CLOSED;
    private boolean swipeEnabled = true;
    /**
     * Latched on the first qualifying move of a gesture and cleared at its end in
     * dispatchTouchEvent.
     */
    private boolean leftSwipeEnabled;
    private boolean rightSwipeEnabled;

    /**
     * Action chosen on release; setSwipeState hands it to performAction when the state returns to
     * CLOSED.
     */
    private ListAction pendingAction;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        swipeSlop = ViewUtils.dpToPx(context, 8f);
        gestureListener = new SwipeGestureListener();
        gestureDetector = new GestureDetector(context, gestureListener);

        // The animators are built only outside the layout editor preview.
        if (!isInEditMode()) {
            swipeAnimator = new ValueAnimator();
            swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int translateXFrame = (int) animation.getAnimatedValue();
                    getSwipeView().setTranslationX(translateXFrame);
                    getActionView().translateLabel(translateXFrame);
                }
            });
            swipeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Entering SETTLING makes onInterceptTouchEvent claim every event and
                    // onTouchEvent ignore them until the animation ends.
                    setSwipeState(SwipeState.SETTLING);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Animator.cancel also triggers onAnimationEnd, so a cancelled settle still
                    // reaches CLOSED and runs pendingAction after the row snaps back to 0.
                    getSwipeView().setTranslationX(0);
                    getActionView().translateLabel(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Through setSwipeState this runs pendingAction and clears the action view.
                    setSwipeState(SwipeState.CLOSED);
                }
            });

            resetAnimator = new ValueAnimator();
            resetAnimator.setDuration(300);
            resetAnimator.setInterpolator(new BounceInterpolator());
            resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int translateXFrame = (int) animation.getAnimatedValue();
                    getSwipeView().setTranslationX(translateXFrame);
                }
            });
            resetAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setSwipeState(SwipeState.SETTLING);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    getSwipeView().setTranslationX(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setSwipeState(SwipeState.CLOSED);
                }
            });
        }
    }

    /**
     * Stops gesture tracking and interception; onTouchEvent itself is unaffected.
     */
    public void disableSwipe() {
        swipeEnabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed before children dispatch, so direction tracking sees every event even when a child
        // handles it.
        if (swipeEnabled){
            gestureDetector.onTouchEvent(ev);
        }
        boolean result = super.dispatchTouchEvent(ev);
        // Cleared after the dispatch, so this gesture's own UP or CANCEL still sees the flags in
        // onTouchEvent, and the next gesture starts fresh.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_UP) {
            leftSwipeEnabled = false;
            rightSwipeEnabled = false;
            gestureListener.reset();
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        boolean touchInSwipeArea = isTouchInSwipeArea(ev.getX(), ev.getY());
        boolean swipeEvent = false;
        // Swallows all events while an animation settles, so children receive nothing until it
        // finishes.
        if (swipeState == SwipeState.SETTLING) {
            swipeEvent = true;
        } else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // A direction is latched only once per gesture. It needs the listener's
                    // direction, a touch left of the row's current right edge, no opposite swipe
                    // in progress, and canSwipeLeft or canSwipeRight returning false.
                    if (!leftSwipeEnabled && !rightSwipeEnabled) {
                        leftSwipeEnabled = swipeState != SwipeState.RIGHT_SWIPING && gestureListener.leftSwiping
                            && touchInSwipeArea && !canSwipeLeft((int) ev.getX(), (int) ev.getY());
                        rightSwipeEnabled = swipeState != SwipeState.LEFT_SWIPING && gestureListener.rightSwiping
                            && touchInSwipeArea && !canSwipeRight((int) ev.getX(), (int) ev.getY());
                    }
                    swipeEvent = leftSwipeEnabled || rightSwipeEnabled;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Claims the release only when a swipe is in progress, so onTouchEvent can
                    // settle or reset the row.
                    swipeEvent = swipeState == SwipeState.LEFT_SWIPING || swipeState == SwipeState.RIGHT_SWIPING;
                    break;
                default:
                    break;
            }
        }
        return swipeEvent || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the rest of the gesture keeps arriving here.
        super.onTouchEvent(event);
        if (swipeState != SwipeState.SETTLING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // Either the current state or the latched flag counts; left wins if both hold.
                    boolean moveLeft = swipeState == SwipeState.LEFT_SWIPING || leftSwipeEnabled;
                    boolean moveRight = swipeState == SwipeState.RIGHT_SWIPING || rightSwipeEnabled;
                    if (moveLeft) {
                        setSwipeState(SwipeState.LEFT_SWIPING);
                        moveSwipeView(gestureListener.lastScrollX);
                    } else if (moveRight) {
                        setSwipeState(SwipeState.RIGHT_SWIPING);
                        moveSwipeView(gestureListener.lastScrollX);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (swipeState == SwipeState.LEFT_SWIPING || swipeState == SwipeState.RIGHT_SWIPING) {
                        ListAction action = null;
                        // 只有最后的滑动方向与当前滑动状态一致时才取当前选中的Action
                        if ((swipeState == SwipeState.LEFT_SWIPING && gestureListener.leftSwiping)
                            || (swipeState == SwipeState.RIGHT_SWIPING && gestureListener.rightSwiping)) {
                            action = getActionView().getActiveAction();
                        }
                        // Without a matching active action the row bounces back; otherwise the
                        // action is kept and the row settles out.
                        if (action == null) {
                            resetPosition();
                        } else {
                            pendingAction = action;
                            settleOpen();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture always bounces back and drops any selection.
                    resetPosition();
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Setting the same state again does nothing. Entering CLOSED runs pendingAction before closing
     * the action view, and entering a swiping state opens the view with that side's list.
     */
    private void setSwipeState(SwipeState state) {
        if (swipeState == state) {
            return;
        }
        if (Logger2.VERBOSE) {
            Logger2.verbose("LeftRightSwipeView", "state change --> old: %s, new: %s", swipeState, state);
        }
        swipeState = state;
        if (swipeState == SwipeState.CLOSED) {
            // pendingAction is null after a reset, so performAction must accept null.
            performAction(pendingAction);
            pendingAction = null;
        }
        if (swipeState == SwipeState.CLOSED) {
            getActionView().close();
        } else if (swipeState == SwipeState.LEFT_SWIPING) {
            getActionView().open(getLeftSwipeActions(), true);
        } else if (swipeState == SwipeState.RIGHT_SWIPING) {
            getActionView().open(getRightSwipeActions(), false);
        }
    }

    // 更新position以及滑动过程中action view的position
    private void moveSwipeView(float lastScrollX) {
        View swipeView = getSwipeView();
        float translationX = swipeView.getTranslationX();
        // distanceX is positive when the finger moves left, so subtracting it makes the row follow
        // the finger.
        float newTranslationX = translationX - lastScrollX;
        // If the new position would select nothing, such as an empty list on that side, the drag
        // is damped to 20%: a 50 px scroll moves the row 10 px.
        boolean invalidAction = getActionView().getActionAt((int) newTranslationX) == null;
        if (invalidAction) {
            newTranslationX = translationX - lastScrollX * 0.2f;
        }
        swipeView.setTranslationX(newTranslationX);
        getActionView().onSwipeOffset((int) newTranslationX);
    }

    /**
     * An enabled action slides the row off screen toward the side it is already on. A disabled one
     * snaps back over 400 ms with an anticipate overshoot, but pendingAction stays set, so
     * performAction still receives it on CLOSED.
     */
    private void settleOpen() {
        View swipeView = getSwipeView();
        if (isActionEnabled(pendingAction)) {
            int duration = 200;
            if (gestureListener.flingVelocity != 0) {
                // Remaining distance over the fling speed, in milliseconds, capped at 200.
                // Example: width 1080 and x -400 leave 680 px; at 4000 px/s that is 170 ms. A zero
                // velocity keeps 200.
                duration = (int) (Math.abs((swipeView.getWidth() - Math.abs(swipeView.getX())) / gestureListener.flingVelocity) * 1000);
                if (duration > 200) {
                    duration = 200;
                }
            }
            swipeAnimator.setDuration(duration);
            // A null interpolator makes ValueAnimator run linearly.
            swipeAnimator.setInterpolator(null);
            if (swipeView.getTranslationX() < 0) {
                swipeAnimator.setIntValues((int) swipeView.getTranslationX(), -swipeView.getWidth());
            } else {
                swipeAnimator.setIntValues((int) swipeView.getTranslationX(), swipeView.getWidth());
            }
        } else {
            swipeAnimator.setDuration(400);
            swipeAnimator.setInterpolator(new AnticipateInterpolator(6));
            swipeAnimator.setIntValues((int) swipeView.getTranslationX(), 0);
        }

        swipeAnimator.start();
    }

    private void resetPosition() {
        View swipeView = getSwipeView();
        resetAnimator.setIntValues((int) swipeView.getTranslationX(), 0);
        resetAnimator.start();
    }

    /**
     * Only one running animator is cancelled; if neither is running, the row is snapped to 0 with
     * no state change.
     */
    protected void cancelAnimations() {
        if (swipeAnimator.isStarted()) {
            swipeAnimator.cancel();
        } else if (resetAnimator.isStarted()) {
            resetAnimator.cancel();
        } else {
            getSwipeView().setTranslationX(0);
        }
    }

    /**
     * True left of the row's translated right edge. Example: width 1080 dragged left by 300 puts
     * touches at x 780 or more outside.
     */
    protected boolean isTouchInSwipeArea(float x, float y) {
        return x < (getWidth() + getSwipeView().getTranslationX());
    }

    public void close() {
        cancelAnimations();
    }

    /**
     * The default lets every left swipe through; an override returning true leaves the gesture to
     * the content at that point.
     */
    public boolean canSwipeLeft(int x, int y) {
        return false;
    }

    public boolean canSwipeRight(int x, int y) {
        return false;
    }

    public boolean isSwiping() {
        return swipeState == SwipeState.RIGHT_SWIPING || swipeState == SwipeState.LEFT_SWIPING;
    }

    protected abstract void performAction(ListAction action);
    protected abstract boolean isActionEnabled(ListAction action);
    protected abstract SwipeActionView getActionView();
    protected abstract List<ListAction> getLeftSwipeActions();
    protected abstract List<ListAction> getRightSwipeActions();
    protected abstract View getSwipeView();

    private enum SwipeState {
        CLOSED,
        LEFT_SWIPING,
        RIGHT_SWIPING,
        SETTLING
    }

    /**
     * Tracks the smallest and largest x seen across a gesture's scroll events, so a direction is
     * called only after 8 dp of travel back from the opposite extreme.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        boolean leftSwiping;
        boolean rightSwiping;
        /**
         * -1 marks "not yet seen".
         */
        float minX = -1;
        float maxX = -1;
        float lastScrollX;
        float flingVelocity;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            flingVelocity = velocityX;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Guard against null events
            if (e1 != null && e2 != null) {
                float start;
                float end;
                if (e1.getX() >= e2.getX()) {
                    start = e2.getX();
                    end = e1.getX();
                } else {
                    start = e1.getX();
                    end = e2.getX();
                }
                if (maxX == -1 || maxX < end) {
                    maxX = end;
                }
                if (minX == -1 || minX > start) {
                    minX = start;
                }
                if (minX != -1 && maxX != -1) {
                    // check if we're horizontal scrolling
                    if (Math.abs(distanceX) > Math.abs(distanceY) * 2) {
                        // check if is left or right swipe
                        if (distanceX > 0 && (maxX - e2.getX()) >= swipeSlop) {
                            leftSwiping = true;
                            rightSwiping = false;
                        } else if (distanceX < 0 && (e2.getX() - minX) >= swipeSlop) {
                            leftSwiping = false;
                            rightSwiping = true;
                        }
                    }
                }
                // Only the latest increment is kept, and moveSwipeView applies one increment per
                // move event. Clearing the velocity means settleOpen uses a fling speed only when
                // the fling was the last motion reported.
                lastScrollX = distanceX;
                flingVelocity = 0;
            }
            return true;
        }

        /**
         * Called at the end of every gesture from dispatchTouchEvent.
         */
        private void reset() {
            leftSwiping = false;
            rightSwiping = false;
            minX = -1;
            maxX = -1;
            lastScrollX = 0;
            flingVelocity = 0;
        }
    }
}
