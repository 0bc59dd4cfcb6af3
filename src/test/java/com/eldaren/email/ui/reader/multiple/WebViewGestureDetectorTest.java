package com.eldaren.email.ui.reader.multiple;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader web view's gesture detector, given a double tap.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewGestureDetectorTest {
    private int releases;

    @Test
    public void doubleTapReportsItsRelease() {
        WebViewGestureDetector detector = new WebViewGestureDetector(RuntimeEnvironment.getApplication(),
                new WebViewGestureDetector.WebViewGestureListener() {
                    public boolean onDoubleTapRelease(MotionEvent e) {
                        releases++;
                        return true;
                    }

                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        return false;
                    }

                    public boolean onScale(ScaleGestureDetector d) {
                        return false;
                    }

                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        return false;
                    }
                });
        detector.dispatchTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        detector.dispatchTouch(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 50, 0));
        detector.dispatchTouch(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 50, 50, 0));
        detector.dispatchTouch(MotionEvent.obtain(150, 200, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(1, releases);
    }
}
