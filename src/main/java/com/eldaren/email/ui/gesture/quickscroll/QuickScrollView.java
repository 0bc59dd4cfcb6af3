package com.eldaren.email.ui.gesture.quickscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Thumb shown at the list's edge while scrolling. It shows the section title of the position it
 * stands for; dragging it reports the thumb's top to the delegate, which scrolls the list.
 */
public class QuickScrollView extends FrameLayout {
    private static final long HIDE_DELAY = 1500;

    public interface Delegate {
        void onQuickScrollTo(int y);
    }

    private final TextView thumb;
    private Delegate delegate;
    private IQuickScrollDelegate scrollDelegate;
    private boolean dragging;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                setVisibility(GONE);
            }
        }
    };

    public QuickScrollView(Context context) {
        this(context, null);
    }

    public QuickScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumb = new TextView(context);
        thumb.setGravity(Gravity.CENTER);
        addView(thumb, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setVisibility(GONE);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Delegate of the gesture-driven mode (QuickScroll): it moves the list and labels the thumb.
     */
    public void setDelegate(IQuickScrollDelegate scrollDelegate) {
        this.scrollDelegate = scrollDelegate;
    }

    /**
     * Margin kept above and below the thumb's travel.
     */
    private int thumbOffset() {
        return (int) (8 * getResources().getDisplayMetrics().density);
    }

    /**
     * Travel of the thumb: the delegate's height minus its top inset, the thumb and both margins.
     */
    private float thumbTravel(int offset) {
        return Math.max(0, scrollDelegate.getViewHeight() - scrollDelegate.getTopInset() - thumb.getHeight() - 2 * offset);
    }

    public void startDrag() {
        dragging = true;
        show();
    }

    /**
     * Centres the thumb on the touch and lets the delegate scroll the list to the matching item.
     */
    public void dragTo(float y) {
        if (scrollDelegate == null) {
            return;
        }
        int offset = thumbOffset();
        float travel = thumbTravel(offset);
        float newY = Math.min(Math.max(y - offset - thumb.getHeight() / 2f, 0), travel);
        scrollDelegate.moveThumbTo(offset, newY, travel, thumb);
    }

    public void stopDrag() {
        dragging = false;
        hide();
    }

    /**
     * Shows the thumb at the place that stands for the list position. Without animation it
     * appears at once; otherwise it fades in.
     */
    public void setScrollPosition(int position, boolean animate) {
        if (scrollDelegate == null) {
            return;
        }
        if (!animate && getVisibility() != VISIBLE) {
            setAlpha(1f);
        } else if (getVisibility() != VISIBLE) {
            setAlpha(0f);
            animate().alpha(1f).start();
        }
        show();
        scrollDelegate.syncThumbToPosition(position, thumbOffset(), thumb);
    }

    /**
     * Height of the thumb, i.e. the part of the track it covers.
     */
    public int getViewHeight() {
        return thumb.getHeight();
    }

    public void show() {
        removeCallbacks(hideRunnable);
        setVisibility(VISIBLE);
    }

    /**
     * Hides the thumb after a short delay, unless it is shown or dragged again meanwhile.
     */
    public void hide() {
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
    }

    public void setPosition(int y, String title) {
        thumb.setTranslationY(y);
        thumb.setText(title);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float top = thumb.getTranslationY();
                if (getVisibility() != VISIBLE || event.getY() < top || event.getY() > top + getViewHeight()) {
                    return false;
                }
                dragging = true;
                show();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging && delegate != null) {
                    delegate.onQuickScrollTo((int) (event.getY() - getViewHeight() / 2f));
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                hide();
                return true;
            default:
                return dragging;
        }
    }
}
