/*
 * Moves focus to the inflated TimeItem row on touch and returns false, leaving the click to the
 * click listener.
 */
package com.eldaren.email.widget;

import android.view.MotionEvent;
import android.view.View;

final class TimeItemTouchListener implements View.OnTouchListener {
	final TimeItem item;
	final View view;

	TimeItemTouchListener(TimeItem item, View view) {
		this.item = item;
		this.view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
        view.requestFocus();
        return false;
	}
}
