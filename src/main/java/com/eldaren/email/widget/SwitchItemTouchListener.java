/*
 * Moves focus to the inflated SwitchItem row on touch and returns false, so the touch continues to
 * the normal handlers.
 */
package com.eldaren.email.widget;

import android.view.MotionEvent;
import android.view.View;

final class SwitchItemTouchListener implements View.OnTouchListener {
    final SwitchItem item;
    final View view;
    SwitchItemTouchListener(SwitchItem item, View view){
        this.item = item;
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        view.requestFocus();
        return false;
    }
}
