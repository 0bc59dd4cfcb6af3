/*
 * Turns a pinch into a zoom overlay: touch events feed a ScaleGestureDetector, whose listener
 * shows the ZoomView, passes it each focus point and scale step, and hides it when the pinch ends.
 * The zooming flag links the two: it is set on scale begin, cleared in stopZoom, and decides
 * whether onDispatchTouchEvent consumes the event. Start and end go through AbsGesture's start and
 * finish and are reported to the delegate, which also receives ZoomView's state changes.
 */
package com.eldaren.email.ui.gesture.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.eldaren.email.R;
import com.eldaren.email.log.LogUtils;
import com.eldaren.email.ui.context.ContextUtils;
import com.eldaren.email.ui.gesture.AbsGesture;
import com.eldaren.email.utils.android.UIEnvironmentUtils;
import com.eldaren.email.utils.email.UiUtilities;

import java.util.HashSet;
import java.util.Set;

public class ZoomInOut extends AbsGesture {
    final IZoomInOutDelegate delegate;
    final static String TAG = ZoomInOut.class.getSimpleName();
    ZoomView zoomView;
    boolean zooming;
    private final Context context;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Holds the pointer ids of the fingers currently down, from ACTION_DOWN and
     * ACTION_POINTER_DOWN.
     */
    private final Set<Integer> activePointers;
    /**
     * The view must contain a ZoomView with id layout_zoom; the delegate is registered with it for
     * state changes, and the listener keeps this object to reach the zooming flag and the view.
     */
    public ZoomInOut(View view, final IZoomInOutDelegate delegate) {
        super(AbsGesture.Priority.HIGH);
        zoomView = (ZoomView) UiUtilities.findView(view, R.id.layout_zoom);
        zoomView.setCallback(delegate);
        this.context = view.getContext();
        scaleDetector = new ScaleGestureDetector(context,new ScaleListener(this));
        this.delegate = delegate;
        activePointers = new HashSet<>(8);
    }
    
    @Override
    protected boolean onTouchAfterFinish( MotionEvent ev ) {
        return false;
    }
    
    @Override
    public void onCancel() {
        // Ends a running zoom on cancel; the flag check keeps onZoomEnd from firing when no zoom
        // was started.
        if (zooming) {
            stopZoom();
        }
    }

    @Override
    public boolean onDispatchTouchEvent( MotionEvent ev ) {
        // While disabled or while the reader is shown, events are neither tracked nor passed to
        // the detector, and they are not consumed.
        if (!isEnabled() || ContextUtils.isReaderShown(context)) {
            return false;
        }

        // Each finger adds its pointer id and removes it when lifted, so the size is the number
        // of fingers down. ACTION_UP empties the set.
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointers.add(ev.getPointerId(ev.getActionIndex()));
                break;
            case MotionEvent.ACTION_UP:
                activePointers.clear();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                activePointers.remove(ev.getPointerId(ev.getActionIndex()));
                break;
        }

        if (LogUtils.isVerbose) {
            LogUtils.debug(TAG, "action : %s, finger count: %d, finger index: %d", ev.getActionMasked(), activePointers.size(), ev.getActionIndex());
        }

        // The detector only gets events while fewer than three fingers are recorded. From a third
        // finger on it stops receiving events.
        if (activePointers.size() < 3) {
            try {
                scaleDetector.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                // Events the detector rejects are ignored.
            }
        }

        // Consumes the event only while a zoom is running, so other touches are left unconsumed.
        return zooming;
    }
    
    /**
     * Shared end path for onCancel and onScaleEnd: it finishes the gesture, clears the flag, hides
     * the overlay and then tells the delegate.
     */
    final void stopZoom() {
        finish();
        zooming = false;
        zoomView.setVisibility(View.GONE);
        delegate.onZoomEnd();
    }

    static class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        final ZoomInOut zoomInOut;

        ScaleListener( ZoomInOut zoomInOut ) {
            this.zoomInOut = zoomInOut;
        }

        @Override
        public boolean onScaleBegin( ScaleGestureDetector detector ) {
            if (LogUtils.isDebug) {
                LogUtils.debug(TAG, "onScaleBegin()");
            }
            
            // Starts only once per zoom, so a new scale begin during a zoom just continues it. The
            // overlay opens at scale 1 around the focus, with y shifted up by the total inset from
            // UIEnvironmentUtils; returning true lets the detector carry on with the gesture.
            if (!zoomInOut.zooming) {
                zoomInOut.start();
                zoomInOut.zooming = true;
                zoomInOut.zoomView.setVisibility(View.VISIBLE);
                zoomInOut.zoomView.zoomAt(detector.getFocusX(), detector.getFocusY() - UIEnvironmentUtils.getTotalInset(), 1);
                zoomInOut.delegate.onZoomStart();
            }
            return true;
        }

        @Override
        public boolean onScale( ScaleGestureDetector detector ) {
            if (zoomInOut.zooming) {
                // getScaleFactor is the change since the previous scale event, so each call passes
                // a step, such as 1.05 for a 5% spread, rather than the total scale; returning
                // true makes the next factor relative to this event.
                zoomInOut.zoomView.zoomAt( detector.getFocusX(), detector.getFocusY() - UIEnvironmentUtils.getTotalInset(), detector.getScaleFactor() );
            }
            return true;
        }

        @Override
        public void onScaleEnd( ScaleGestureDetector detector ) {
            if (LogUtils.isDebug) {
                LogUtils.debug(TAG, "onScaleEnd()");
            }
            
            // Ends the zoom when the detector reports that the pinch has finished.
            if (zoomInOut.zooming) {
                zoomInOut.stopZoom();
            }
        }
    }
}
