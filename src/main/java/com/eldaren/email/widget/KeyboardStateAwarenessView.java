/*
 * View that infers soft keyboard visibility from changes to its own height. A change of more than
 * a quarter of the larger height counts as the keyboard opening if the view shrank, or closing if
 * it grew.
 */
package com.eldaren.email.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class KeyboardStateAwarenessView extends View {

    private KeyboardVisibilityListener listener;

    public KeyboardStateAwarenessView(Context context) {
        this(context, null);
    }

    public KeyboardStateAwarenessView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardStateAwarenessView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            // Example: 1000 to 600 is 400 / 1000 = 0.4, above 0.25, so visible is true; 1000 to
            // 800 is 0.2 and ignored. On first layout oldh is 0, the ratio is 1, and the listener
            // is told the keyboard is hidden.
            float changed = Math.abs(oldh - h);
            float location = Math.max(oldh, h);
            if (changed / location > 0.25f) {
                final boolean visible = oldh > h;
                // Posted rather than called directly, so the listener runs on a later turn of the
                // UI message queue instead of inside the size change.
                post(new Runnable() {
                    @Override public void run() {
                        listener.onVisibilityChanged(visible);
                    }
                });
            }
        }
    }

    public void setKeyBoardStateListener(KeyboardVisibilityListener l) {
        listener = l;
    }

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }
}
