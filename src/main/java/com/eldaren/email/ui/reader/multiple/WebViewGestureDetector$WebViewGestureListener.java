package com.eldaren.email.ui.reader.multiple;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Receives gestures from WebViewGestureDetector. Scroll and fling arrive only when no pinch is in
 * progress.
 */
interface WebViewGestureDetector$WebViewGestureListener {
    boolean onDoubleTapRelease(MotionEvent motionEvent);

    boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2);

    boolean onScale(ScaleGestureDetector scaleGestureDetector);

    boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2);
}
