// Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no Maven registry serves.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Watches downward pulls on its pullable children. A pull that starts on a child scrolled to its
 * top and covers the options' share of the height starts a refresh and tells the listener.
 */
public class PullToRefreshLayout extends FrameLayout {
    private Options options = new Options.Builder().build();
    private OnRefreshListener listener;
    private boolean allChildrenPullable = true;
    private final List<View> pullableViews = new ArrayList<View>();
    private boolean refreshing;

    private View pullView;
    private float initialY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setup(Options options, OnRefreshListener listener, boolean allChildren, List<View> views) {
        this.options = options;
        this.listener = listener;
        this.allChildrenPullable = allChildren;
        pullableViews.clear();
        pullableViews.addAll(views);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * No header or progress indicator is shown or hidden here, as the library does over the action
     * bar; only the flag changes.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!refreshing) {
            resetPull();
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled() || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pullView = findPullableViewAt(event.getX(), event.getY());
                initialY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pullView != null && !pulling && event.getY() > initialY && isReadyForPull(pullView)) {
                    pulling = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled() && !refreshing && !pulling && pullView != null) {
            // a pull that starts on a child taking no touch itself (an empty view) comes here from its
            // down: it is watched as onInterceptTouchEvent watches one on a list
            onInterceptTouchEvent(event);
            if (!pulling) {
                return true;
            }
        }
        if (!isEnabled() || refreshing || !pulling) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float distance = event.getY() - initialY;
                if (distance >= getHeight() * options.scrollDistance) {
                    View view = pullView;
                    resetPull();
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefreshStarted(view);
                    }
                } else if (distance < 0) {
                    resetPull();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetPull();
                break;
            default:
                break;
        }
        return true;
    }

    private void resetPull() {
        pullView = null;
        pulling = false;
    }

    /**
     * A view is ready when it cannot scroll further up.
     */
    private boolean isReadyForPull(View view) {
        // The library asks a ViewDelegate chosen for the view's kind whether the view is at its
        // top; this stub asks only canScrollVertically(-1), for every view.
        return !view.canScrollVertically(-1);
    }

    private View findPullableViewAt(float x, float y) {
        List<View> candidates = pullableViews;
        if (allChildrenPullable) {
            candidates = new ArrayList<View>();
            for (int i = 0; i < getChildCount(); i++) {
                candidates.add(getChildAt(i));
            }
        }
        for (View view : candidates) {
            if (view.getVisibility() == View.VISIBLE && view.isShown()) {
                int[] here = new int[2];
                int[] there = new int[2];
                getLocationOnScreen(here);
                view.getLocationOnScreen(there);
                float left = there[0] - here[0];
                float top = there[1] - here[1];
                if (x >= left && x < left + view.getWidth() && y >= top && y < top + view.getHeight()) {
                    return view;
                }
            }
        }
        return null;
    }
}
