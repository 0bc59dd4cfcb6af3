/*
 * Turns a pinch on the message list into a font-size picker. While the effect is active, touch
 * events go to a ScaleGestureDetector whose begin, scale and end callbacks show the ZoomView at
 * the pinch focus, pass it each scale factor, and hide it again, reporting start and end to the
 * effect callback. ZoomView reports each zoom-state change back here, and the handler refreshes
 * the list adapter so rows rebind at the new size. The scaling flag, set between begin and end, is
 * what onTouchEvent returns, so touches are consumed only while a pinch lasts.
 */
package com.eldaren.email.ui.list.effect.zoom;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.list.effect.AbstractEffect;
import com.eldaren.email.context.EnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

public class ZoomFontEffect extends AbstractEffect{
    final Activity activity;
    private ZoomView zoomView;
    boolean scaling = false;
    private ScaleGestureDetector scaleDetector;
    private int pointerCount = 0;

    public ZoomFontEffect(Activity activity, View view) {
        zoomView = (ZoomView) UiUtilities.getView(view, R.id.message_list_zoom_view);
        // The handler reads the activity field only when a zoom state changes, which is after the
        // constructor has assigned it below.
        zoomView.setCallback(new ZoomView.OnFontSizeChangeCallback() {
            @Override public void onFontSizeChanged() {
                ContextUtils.getAdapter(ZoomFontEffect.this.activity).notifyDataSetChanged();
            }
        });
        this.activity = activity;
        scaleDetector = new ScaleGestureDetector(this.activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Set before show so the touch events of this gesture are reported as
                        // consumed.
                        scaling = true;
                        show(detector.getFocusX(), detector.getFocusY());
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        scaling = false;
                        super.onScaleEnd(detector);
                        hide();
                    }
                });
    }

    @Override public void init() {
        effectType = 495;
    }

    @Override public int getConflictMask() {
        return 512;
    }

    @Override public void onReset(){
        super.onReset();
        setActive(false);
        // A running effect is cancelled rather than ended: it reports onEffectCancel and hides the
        // view without calling onEffectEnd.
        if(isRunning()) {
            getCallback().onEffectCancel(this);
            zoomView.setVisibility(View.GONE);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if(isActive()) {
            switch (event.getActionMasked()) {
                // pointerCount counts only the secondary fingers, because the first finger arrives
                // as ACTION_DOWN, which is not counted. Two fingers down give 1. A third finger
                // gives 2, which stops events reaching the detector.
                case MotionEvent.ACTION_POINTER_UP:
                    pointerCount--;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerCount++;
                    break;
                case MotionEvent.ACTION_UP:
                    pointerCount = 0;
                    break;
            }

            // Only two-finger gestures are passed to the scale detector
            if (pointerCount < 2) {
                scaleDetector.onTouchEvent(event);
            }
            return scaling;
        }

        return false;
    }

    public void show(float x, float y) {
        getCallback().onEffectStart(this);
        zoomView.setVisibility(View.VISIBLE);
        // A factor of 1 moves the circle to the focus point without resizing it, so the circle
        // reappears at the size ZoomView last held.
        zoomView.applyScale(x, y - EnvironmentUtils.getTotalExtra(), 1);
    }

    public void hide() {
        getCallback().onEffectEnd(this);
        zoomView.setVisibility(View.GONE);
    }

    public void scale(float x, float y, float scale) {
        zoomView.applyScale(x, y - EnvironmentUtils.getTotalExtra(), scale);
    }
}
