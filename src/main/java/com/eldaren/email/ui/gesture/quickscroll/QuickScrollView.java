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
