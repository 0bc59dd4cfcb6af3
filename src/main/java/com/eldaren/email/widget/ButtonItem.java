/*
 * Keeps a settings row's view, label and change listener, and supplies two listener classes that
 * act on a given ButtonItem. One listener moves focus to the row's view on touch, and the other
 * reports onSettingChanged(false) on click.
 */
package com.eldaren.email.widget;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Settings row with a text label; its touch and click behavior is in FocusOnTouchListener and
 * SettingClickListener.
 */
public class ButtonItem extends LinearLayout {
    protected View view;
    OnSettingItemChangedListener listener;
    private TextView textView;

    public View getView() {
        return view;
    }

    public void setOnSettingItemChangeListener(OnSettingItemChangedListener listener) {
        this.listener = listener;
    }

    protected OnSettingItemChangedListener getOnSettingItemChangedListener() {
        return listener;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    /**
     * Calls LinearLayout with a null context, and no field is assigned here.
     */
    protected ButtonItem() {
        super(null);
    }

    static class FocusOnTouchListener implements View.OnTouchListener {
        /**
         * Must be set before this listener is attached, since every touch reads its view.
         */
        ButtonItem button;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            this.button.view.requestFocus();
            // Returning false leaves the event for click handling after focus moves.
            return false;
        }
    }

    static class SettingClickListener implements View.OnClickListener {
        ButtonItem button;

        @Override
        public void onClick(View v) {
            // Clicks with no listener registered are ignored.
            if (this.button.listener != null) {
                button.listener.onSettingChanged(false);
            }
        }
    }
}
