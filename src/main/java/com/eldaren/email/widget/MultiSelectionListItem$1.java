package com.eldaren.email.widget;

import android.view.MotionEvent;
import android.view.View;

class MultiSelectionListItem$1 implements View.OnTouchListener {

    View targetView;

    /**
     * Moves focus to targetView. Returning false lets the touch carry on to other handlers.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        targetView.requestFocus();
        return false;
    }
}
