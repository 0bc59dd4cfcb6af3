/*
 * A LinearLayout that treats large height changes as the soft keyboard opening or closing, and
 * reports them to one optional listener.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Detect keyboard is opened or closed by checking size changed event of a LinearLayout、
 */

public class KeyboardStateAwarenessLayout extends LinearLayout {
    private KeyBoardStateListener keyboardStateListener;

    public KeyboardStateAwarenessLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public KeyboardStateAwarenessLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardStateAwarenessLayout(final Context context) {
        this(context, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (keyboardStateListener != null) {
            // The change is measured against the larger height. For example, going from 1800 to
            // 1000 gives 800/1800 ≈ 0.44, which is above 0.25, so shown is true because the layout
            // shrank. If both heights are 0 the result is NaN and nothing is reported.
            float diff = Math.abs(oldh - h) / (float)Math.max(oldh, h);
            if(diff > 0.25f){
                keyboardStateListener.onKeyboardStateChanged(oldh > h);
            }
        }
    }

    public void setKeyBoardStateListener(final KeyBoardStateListener listener) {
        this.keyboardStateListener = listener;
    }

    /**
     * Callback when keyboard status changed
     */
    public interface KeyBoardStateListener {
        public void onKeyboardStateChanged(boolean shown);
    }
}
