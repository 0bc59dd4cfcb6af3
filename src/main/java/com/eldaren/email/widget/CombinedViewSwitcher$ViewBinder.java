package com.eldaren.email.widget;

import android.view.View;

/**
 * Fills the view that showNext is about to display, before the switch happens.
 */
public interface CombinedViewSwitcher$ViewBinder {
    void bindView(View view);
}
