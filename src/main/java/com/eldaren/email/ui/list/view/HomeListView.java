/*
 * List container that adds pinch-to-zoom on top of the gestures of GestureLinearView. attachZoom
 * must come first: it switches zooming on, registers this view as the ZoomView's callback and
 * creates the ScaleGestureDetector once. After that, every touch passes through the detector
 * before normal dispatch. During a pinch the ZoomView is shown and fed the focus and scale, and
 * this view consumes its own touch events. A font size reported back by the ZoomView is tracked,
 * stored in FontScaleManager and passed to the optional listener.
 */
package com.eldaren.email.ui.list.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.eldaren.email.log.Logger2;
import com.eldaren.email.ui.AnalyticsTracker;
import com.eldaren.email.ui.gesture.GestureLinearView;
import com.eldaren.email.ui.gesture.zoom.ZoomView;
import com.eldaren.email.helper.FontScaleManager;
import com.eldaren.email.accountsetup.AppRuntime;

public class HomeListView extends GestureLinearView implements ZoomView.ZoomStateListener {
    private ScaleGestureDetector scaleDetector;
    private boolean zooming;
    /**
     * False until attachZoom runs; scaleDetector is used only when this is true, so the detector
     * is never touched while null.
     */
    private boolean zoomEnabled = false;
    private ZoomView zoomView;
    private ZoomChangeListener zoomListener;

    public HomeListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomeListView(Context context) {
        this(context, null);
    }

    public HomeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public void attachZoom(ZoomView zoomView, ZoomChangeListener listener) {
        this.zoomEnabled = true;
        this.zoomView = zoomView;
        zoomView.setCallback(this);
        zoomListener = listener;
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
            if (AppRuntime.isKitKatOrLater()) {
                // Quick scale (double-tap and drag) is turned off so that only two-finger pinches
                // start a zoom; this setter exists only from KitKat on.
                scaleDetector.setQuickScaleEnabled(false);
            }
        }
    }

    @Override
    public void onPaused() {
        super.onPaused();
        // Without this, a pinch cut short by pausing would leave the ZoomView visible and zooming
        // set to true.
        if (zooming) {
            endZoom();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (zoomEnabled) {
            // The detector runs before the superclass dispatch, so it sees every event, even those
            // that a child later consumes.
            scaleDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While zooming, events that reach this view are consumed here and never reach the
        // superclass's gesture handling.
        return zooming || super.onTouchEvent(ev);
    }

    @Override
    public void onZoomLevelChanged(FontScaleManager.FontSize fontSize) {
        AnalyticsTracker.trackEvent(getContext(), "homelist_zoom_in_out", fontSize.toString());
        FontScaleManager.getInstance().setFontSize(fontSize);
        if (zoomListener != null) {
            zoomListener.onZoomChanged(fontSize);
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (Logger2.debugEnabled) {
                Logger2.debug("EmailLinearView", "onScaleBegin()");
            }
            if (!zooming) {
                startZoom();
                // The first update uses a scale of 1.0 at the pinch focus, so the ZoomView starts
                // unscaled.
                zoomTo(detector.getFocusX(), detector.getFocusY(), 1.0f);
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (zooming) {
                // getScaleFactor is the change since the previous scale event, not since the pinch
                // began, and it is passed on unchanged.
                zoomTo(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (Logger2.debugEnabled) {
                Logger2.debug("EmailLinearView", "onScaleEnd()");
            }
            if (zooming) {
                endZoom();
            }
        }
    }

    private void startZoom() {
        zooming = true;
        zoomView.setVisibility(VISIBLE);
        AnalyticsTracker.trackEvent(getContext(), "homelist_scale", "start_scale");
    }

    private void endZoom() {
        zooming = false;
        zoomView.setVisibility(GONE);
        AnalyticsTracker.trackEvent(getContext(), "homelist_scale", "end_scale");
    }

    private void zoomTo(final float centerX, final float y, float scale) {
        zoomView.updateZoom(centerX, y, scale);
    }

    public interface ZoomChangeListener {
        public void onZoomChanged(FontScaleManager.FontSize fontSize);
    }
}
