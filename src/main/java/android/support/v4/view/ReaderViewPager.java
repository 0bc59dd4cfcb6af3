package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager of the reader. It lives in the support package so it can extend ViewPager as the app's own
 * class. Its adapter may say whether a page stands before or after the current one; a swipe
 * towards a side without a page is not passed to the pager.
 */
public class ReaderViewPager extends ViewPager {

    /**
     * Implemented by the adapter: tells whether the pager may move backward or forward.
     */
    public interface PagingDelegate {
        boolean canPageBackward();

        boolean canPageForward();
    }

    private boolean virgin;
    private float downX;
    private int scrollState = SCROLL_STATE_IDLE;

    public ReaderViewPager(Context context) {
        this(context, null);
    }

    public ReaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    /**
     * Virgin means the user has not swiped yet since the adapter was attached.
     */
    public void setVirgin(boolean virgin) {
        this.virgin = virgin;
    }

    public boolean isVirgin() {
        return virgin;
    }

    /**
     * True while a page change is being dragged or settling.
     */
    public boolean isScrolling() {
        return scrollState != SCROLL_STATE_IDLE;
    }

    private boolean isBlocked(MotionEvent ev) {
        PagingDelegate delegate = getAdapter() instanceof PagingDelegate ? (PagingDelegate) getAdapter() : null;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (delegate == null) {
                    return false;
                }
                float dx = ev.getX() - downX;
                if (dx != 0) {
                    virgin = false;
                }
                // a finger moving right shows the page before, moving left the page after
                return (dx > 0 && !delegate.canPageBackward()) || (dx < 0 && !delegate.canPageForward());
            default:
                return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isBlocked(ev)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isBlocked(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
