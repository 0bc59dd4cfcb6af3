/*
 * Edge-drag gesture that jumps a list to a position while a thumb view follows the finger. A down
 * inside the right-edge handle strip arms it, and a mostly horizontal move disarms it. A move past
 * the slop starts the drag, notifies the delegate and calls start(). Up or cancel ends the drag,
 * calls finish() and opens a short window in which touches in the strip are still claimed. Between
 * drags, the delegate's scroll callbacks move or hide the thumb.
 */
package com.eldaren.email.ui.gesture.quickscroll;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.utils.email.UiUtilities;

/**
 * Quick scroll is responsible to scroll the list to given position
 * swipe to anywhere within the thumb area will cause the list scroll
 */
public class QuickScroll extends AbsGesture implements IQuickScrollDelegate.IScrollListener {
    static final String TAG = QuickScroll.class.getSimpleName();

    private IQuickScrollDelegate mDelegate;

    /**
     * whether the quick scroll is currently showing
     */
    private boolean mScrolling;
    /**
     * whether the index is manually set and then sync with thumb
     */
    private boolean mIndexSet;

    /**
     * x position touch slop
     */
    private final float mHandleWidth;

    private final int touchSlop;

    private QuickScrollView mQuickScrollView;
    boolean recentlyFinished;
    private boolean touchingHandle;

    public QuickScroll(Context context, View parent, IQuickScrollDelegate delegate) {
        super(Priority.HIGH);

        this.mDelegate = delegate;
        // Registers for the list's position and stop callbacks so the thumb also tracks ordinary
        // scrolling.
        mDelegate.setScrollListener(this);

        touchSlop = UiUtilities.getTouchSlop(context);
        // Handle strip width: 24 dp in from the right edge of the delegate's view width.
        mHandleWidth = UiUtilities.dpToPx(context, 24.0F);

        mQuickScrollView = (QuickScrollView) UiUtilities.findView(parent, R.id.id_quick_scroll);
        mQuickScrollView.setDelegate(mDelegate);
    }

    @Override
    public void onCancel() {
        mQuickScrollView.setVisibility(View.GONE);
        touchingHandle = false;
        mScrolling = false;
        mIndexSet = false;
        recentlyFinished = false;
    }

    @Override
    protected boolean onTouchAfterFinish(MotionEvent ev) {
        // True only for touches in the handle strip while recentlyFinished holds, which is for 500
        // ms after a drag ends.
        return recentlyFinished && isInHandleArea(ev.getX(), ev.getY());
    }

    private float downX;
    private float downY;

    @Override
    public boolean onDispatchTouchEvent(MotionEvent ev) {
        // Nothing is handled while disabled or while the delegate refuses quick scrolling.
        if (!isEnabled() || !mDelegate.canQuickScroll()) {
            return false;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchingHandle = isInHandleArea(ev.getX(), ev.getY());
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float offsetX = ev.getX() - downX;
                float offsetY = ev.getY() - downY;
                if (touchingHandle) {
                    // Before the drag starts, a move past the slop that is flat or at least three
                    // times wider than tall counts as a horizontal swipe and releases the handle;
                    // e.g. slop 8, dx 30, dy 9 passes since 30 >= 27.
                    if (!mScrolling && ((Math.abs(offsetX) >= touchSlop && Math.abs(offsetY) < touchSlop)
                            || (Math.abs(offsetX) >= touchSlop &&
                            Math.abs(offsetY) >= touchSlop && Math.abs(offsetX) >= 3 * Math.abs(offsetY)))) {
                        touchingHandle = false;
                        break;
                    }

                    if ((!mScrolling && Math.abs(offsetX) < touchSlop && Math.abs(offsetY) < touchSlop)) {
                        touchingHandle = true;
                        break;
                    }

                    if (LogUtils.VERBOSE) LogUtils.debug(TAG, "quick scroll >>> touch");
                    // Past the slop, each move drags the thumb to the touch Y and is consumed.
                    mQuickScrollView.dragTo(ev.getY());

                    // Only the first drag move starts the thumb, reports the start and marks the
                    // gesture active.
                    if (!mScrolling) {
                        mQuickScrollView.startDrag();

                        if (LogUtils.DEBUG) LogUtils.debug(TAG, "quick scroll >>> start");
                        mScrolling = true;
                        mDelegate.onQuickScrollStarted();
                        this.start();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchingHandle = false;
                if (mScrolling) {
                    if (LogUtils.VERBOSE) LogUtils.debug(TAG, "quick scroll >>> finish");
                    mScrolling = false;
                    mQuickScrollView.stopDrag();
                    this.finish();

                    recentlyFinished = true;
                    // recentlyFinished is cleared by a runnable posted on the thumb view; onCancel
                    // may clear it sooner.
                    mQuickScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recentlyFinished = false;
                        }
                    }, 500);
                }
                break;
        }
        return false;
    }

    private boolean isInHandleArea(float touchX, float touchY) {
        // The Y test keeps touches over the top inset out of the strip.
        return touchX >= mDelegate.getViewWidth() - mHandleWidth && touchY > mDelegate.getTopInset();
    }

    @Override
    public void onScrollStopped() {
        // While dragging, the thumb stays; otherwise it hides and the next position change counts
        // as the first again.
        if (!mScrolling && isEnabled()) {
            mQuickScrollView.hide();
            mIndexSet = false;
        }
    }

    @Override
    public void onPositionChanged(int position) {
        if (!mScrolling && isEnabled() && mDelegate.canQuickScroll()) {
            // The first position after a stop is set with false and later ones with true.
            if (!mIndexSet) {
                mIndexSet = true;
                mQuickScrollView.setScrollPosition(position, false);
            } else {
                mQuickScrollView.setScrollPosition(position, true);
            }
        }
    }
}
