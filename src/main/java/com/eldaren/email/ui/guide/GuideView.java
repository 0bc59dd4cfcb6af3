/*
 * Inflates the guide layout into this frame, consumes all touches on it, and reports touches on
 * its confirm control to a listener.
 */
package com.eldaren.email.ui.guide;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import cn.eldaren.himail.R;

public class GuideView extends FrameLayout implements View.OnTouchListener {

    /**
     * Receives this GuideView, which GuideOverlay then removes from the decor.
     */
    interface ConfirmListener {
        public void onConfirm(View guide);
    }

    private ConfirmListener listener;

    public GuideView(Context context, ConfirmListener listener) {
        this(context);
        this.listener = listener;
    }

    public GuideView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        // Because this view is passed as the parent, inflate returns this frame, so the first
        // listener covers the whole guide.
        final View root = LayoutInflater.from(getContext()).inflate(R.layout.guide_swipe, this);
        root.setOnTouchListener(this);
        root.findViewById(R.id.confirm).setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()){
            case R.id.confirm:
                listener.onConfirm(GuideView.this);
                break;
            default:
                break;
        }
        // Returning true for every view keeps touches from reaching the content below. onConfirm
        // runs for each touch event on the confirm control, not only on release.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
