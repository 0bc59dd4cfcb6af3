/*
 * Splits one stream of touch events between a standard gesture detector and a pinch-scale
 * detector, and passes scroll, fling, scale and double-tap release events on to a
 * WebViewGestureListener. dispatchTouch must receive every event for the detectors to track
 * gestures. The scaling flag, true between onScaleBegin and onScaleEnd, makes scroll and fling
 * report handled without reaching the listener while a pinch is under way.
 */
package com.eldaren.email.ui.reader.multiple;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

@TargetApi(21)
class WebViewGestureDetector implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    private PointF doubleTapPoint;
    @NonNull
    private GestureDetectorCompat gestureDetector;
    @NonNull
    private WebViewGestureListener gestureListener;
    private long lastDoubleTapTime;
    @NonNull
    private ScaleGestureDetector scaleDetector;
    private boolean scaling;

    WebViewGestureDetector(Context context, @NonNull WebViewGestureListener gestureListener) {
        this.gestureListener = gestureListener;
        // This class is also the double-tap listener, so the detector reports double taps to it.
        this.gestureDetector = new GestureDetectorCompat(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, this);
        this.doubleTapPoint = new PointF();
    }

    /**
     * Both detectors see every event, and true is returned every time so the caller treats each
     * event as consumed.
     */
    boolean dispatchTouch(MotionEvent ev) {
        this.gestureDetector.onTouchEvent(ev);
        this.scaleDetector.onTouchEvent(ev);
        return true;
    }

    boolean isScaling() {
        return this.scaling;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return this.scaling || this.gestureListener.onScroll(e1, e2, distanceX, distanceY);
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return this.scaling || this.gestureListener.onFling(e1, e2, velocityX, velocityY);
    }

    public boolean onScale(ScaleGestureDetector detector) {
        return this.gestureListener.onScale(detector);
    }

    /**
     * Returning true lets the scale detector go on to call onScale and onScaleEnd for this pinch.
     */
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        this.scaling = true;
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector detector) {
        this.scaling = false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    public boolean onDoubleTap(MotionEvent e) {
        this.doubleTapPoint.set(e.getX(), e.getY());
        // GestureDetector calls this on the second tap's down event before onDoubleTapEvent, so
        // the time is stored before the matching release arrives.
        this.lastDoubleTapTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Called for the down, move and up events of the second tap; only the up can reach the
     * listener.
     */
    public boolean onDoubleTapEvent(MotionEvent e) {
        // The release is reported only within 500 ms of the double tap, and
        // the event is still left unconsumed.
        if (e.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - this.lastDoubleTapTime <= 500) {
            this.gestureListener.onDoubleTapRelease(e);
        }
        return false;
    }

    /**
     * Receives forwarded gestures; the results of onScroll, onFling and onScale go back to the
     * detectors, while the result of onDoubleTapRelease is ignored.
     */
    interface WebViewGestureListener {
        boolean onDoubleTapRelease(MotionEvent motionEvent);

        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);

        boolean onScale(ScaleGestureDetector scaleGestureDetector);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }
}
