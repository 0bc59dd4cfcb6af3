package com.eldaren.email.widget;

import android.view.MotionEvent;
import android.view.View;

class ButtonItem$1 implements View.OnTouchListener {
    ButtonItem button;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Takes focus on touch but returns false, so the click still reaches the click listener.
        this.button.view.requestFocus();
        return false;
    }
}
