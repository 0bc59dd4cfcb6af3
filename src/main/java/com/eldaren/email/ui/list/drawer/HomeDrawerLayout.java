/*
 * Drawer layout that leaves to its children any drag that goes past the touch slop on both axes
 * and is not mostly horizontal while the start drawer is open. All other events go to
 * DrawerLayout's usual interception.
 */
package com.eldaren.email.ui.list.drawer;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class HomeDrawerLayout extends DrawerLayout {
    /**
     * Boxed so that null marks that no gesture is being tracked. A move arriving without a down is
     * passed to DrawerLayout.
     */
    private Float downX, downY;
    private final int touchSlop;

    public HomeDrawerLayout(Context context) {
        this(context, null);
    }

    public HomeDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Does not intercept moves past the touch slop that are not mostly horizontal while the start
     * drawer is shown, so the children can handle them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                downX = downY = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (downX != null && downY != null) {
                    float dx = Math.abs(ev.getX() - downX);
                    float dy = Math.abs(ev.getY() - downY);

                    // Example: with a touchSlop of 16, dx 40 and dy 30 are not intercepted, since
                    // 30 > 20. With dx 80 and dy 30, 30 is not above 40, so DrawerLayout decides.
                    if (dx > touchSlop && dy > touchSlop && dy > dx / 2 && isDrawerOpen(Gravity.START)) {
                        return false;
                    }
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
