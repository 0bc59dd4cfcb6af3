/*
 * Scrolls its first child horizontally and vertically. The child is measured at its own
 * unconstrained size, and scrollTo clamps every offset, whether from drags or from the
 * OverScroller fling, to 0 through the child size minus the padded view size.
 * onInterceptTouchEvent takes the gesture from the children once movement passes the touch slop,
 * while a fling is still running, or when a second finger is down. onTouchEvent then feeds the
 * optional scale and gesture detectors, tracks velocity, scrolls on single-finger moves and starts
 * a fling on release. computeScroll advances the fling frame by frame, and onScrollChanged passes
 * each change to the listener.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Container that scrolls its first child in both directions, within the child's bounds. Touches
 * also go to the scale and gesture listeners set on it; a drag or fling reports every scroll
 * change to the scroll listener.
 */
public class CustomScrollView extends FrameLayout {
    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollListener scrollListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private boolean flingEnabled = true;
    /**
     * Reset on each down in onInterceptTouchEvent, where it becomes true only if a fling is
     * running. It is set by a move past the slop or by any scrolling move in onTouchEvent, and
     * cleared by endDrag on up or cancel.
     */
    private boolean dragging;
    /**
     * Position of the last handled event in this view's coordinates; the next move scrolls by the
     * difference.
     */
    private float lastX;
    private float lastY;

    public CustomScrollView(Context context) {
        this(context, null);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void setOnScaleGestureListener(ScaleGestureDetector.OnScaleGestureListener listener) {
        scaleDetector = listener == null ? null : new ScaleGestureDetector(getContext(), listener);
    }

    public void setOnGestureListener(GestureDetector.OnGestureListener listener) {
        gestureDetector = listener == null ? null : new GestureDetector(getContext(), listener);
    }

    /**
     * While disabled, releasing a drag stops the content where it is.
     */
    public void setFlingEnabled(boolean enabled) {
        flingEnabled = enabled;
    }

    public boolean isScrolling() {
        return dragging || !scroller.isFinished();
    }

    private int maxScrollX() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        // Example: a 1500 px wide child in a 1000 px view with 20 px padding on each side gives
        // 1500 - 960 = 540. A child narrower than the content area gives 0, so it cannot scroll
        // that way.
        return child == null ? 0 : Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private int maxScrollY() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child == null ? 0 : Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // The child takes its own size in both directions, so it may be larger than this view.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // FrameLayout measures its children through this method, so sending it to measureChild
        // leaves the child unconstrained and ignores its margins.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    public void scrollTo(int x, int y) {
        // scrollBy and every fling step also pass through this clamp; with a maximum of 540,
        // scrollTo(600, -10) lands at (540, 0).
        super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                // A down during a fling counts as a drag at once, so the touch that stops the
                // fling goes to this view and not to the child under the finger.
                dragging = !scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the child. A second finger is taken
        // even before the slop so that a pinch reaches the scale detector.
        return dragging || ev.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scaleDetector != null) {
            // Both detectors see every event before the scroll logic runs, whatever that logic
            // then does with it.
            scaleDetector.onTouchEvent(ev);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        if (velocityTracker == null) {
            // The tracker lives from the first event after endDrag until the next up or cancel
            // recycles it.
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        // Read after the scale detector has seen this event, so a pinch in progress blocks both
        // move scrolling and the release fling.
        boolean scaling = scaleDetector != null && scaleDetector.isInProgress();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    // Putting a finger down stops a running fling where it is.
                    scroller.abortAnimation();
                }
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Takes the reference point from a finger that stays down: index 1 when pointer 0
                // is the one changing, otherwise index 0. This keeps the next single-finger move
                // from jumping by the distance between the fingers.
                lastX = ev.getX(ev.getActionIndex() == 0 ? 1 : 0);
                lastY = ev.getY(ev.getActionIndex() == 0 ? 1 : 0);
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // Moves with two or more fingers only update the last position, so scrolling picks
                // up smoothly when one finger lifts.
                if (!scaling && ev.getPointerCount() == 1) {
                    dragging = true;
                    // Deltas are cut to whole pixels and the remainder is dropped, not carried.
                    // For example, a finger going from y 100.0 to 90.6 scrolls by 9.
                    scrollBy((int) (lastX - x), (int) (lastY - y));
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at the platform maximum. A fling needs
                // either axis above the minimum, and it is given the negated velocity because
                // content moves opposite to the finger; the fling is bounded to 0 through the
                // maximum on both axes.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int vx = (int) velocityTracker.getXVelocity();
                int vy = (int) velocityTracker.getYVelocity();
                if (flingEnabled && !scaling && (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity)) {
                    scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxScrollX(), 0, maxScrollY());
                    // Asks for the redraw that makes computeScroll run the first fling step.
                    postInvalidateOnAnimation();
                }
                endDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                return true;
        }
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Uses the clamping scrollTo, which reports each moved frame to the listener;
            // postInvalidateOnAnimation keeps frames coming until the scroller reports it is done.
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }
}
