/*
 * On API 21 and above, sends all touches to a gesture detector that calls back into this view for
 * scroll, fling, pinch and double tap. Scroll and fling move only horizontally. Pinch keeps scale
 * between minScale and three times minScale. Pinch and double tap both zoom, then re-scroll so the
 * touched point stays under the finger. The scale, minScale, baseWidth, contentWidth and
 * zoomController fields are inherited from MessageWebView.
 */
package com.eldaren.email.ui.reader.multiple;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

import com.eldaren.email.ui.reader.WebViewContextMenu$WebViewContextMenuCallback;

@TargetApi(21)
public class MessageWebView21 extends MessageWebView implements
        WebViewContextMenu$WebViewContextMenuCallback, WebViewGestureDetector.WebViewGestureListener {
    private WebViewGestureDetector gestureDetector;
    private Scroller scroller;

    @Override
    public boolean isScaling() {
        return gestureDetector.isScaling();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The superclass onTouchEvent is not called, so the detector's callbacks decide all touch
        // behaviour.
        return gestureDetector.dispatchTouch(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Stops any running scroller motion first. The velocity is negated because finger motion
        // is opposite to scroll direction, and vertical velocity is passed as 0.
        scroller.forceFinished(true);
        flingScroll((int) -velocityX, 0);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceY is ignored, keeping gesture scrolling horizontal.
        scrollBy((int) distanceX, 0);
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // With scale 1, minScale 1 and a factor of 4, newScale is 4 and is clamped to 3.
        float newScale = scale * scaleFactor;
        if (newScale < minScale) {
            newScale = minScale;
        } else if (newScale > minScale * 3) {
            newScale = 3 * minScale;
        }

        if (scale != newScale) {
            PointF focusInContent;
            PointF focusInView;
            // Recomputed from the clamped value: going from 2 to a clamped 3 gives 1.5.
            scaleFactor = newScale / scale;
            scale = newScale;
            if (scale < minScale || scale > 3 * minScale) {
                return true;
            } else {
                focusInContent = new PointF(detector.getFocusX() + getScrollX(), detector.getFocusY() + getScrollY());
                focusInView = new PointF(detector.getFocusX(), detector.getFocusY());
            }

            zoomBy(scaleFactor);

            // The zoom controller gets the width at minScale and the zoom ratio relative to
            // minScale.
            contentWidth = baseWidth * scale;
            zoomController.onScaleChanged((int)(minScale * baseWidth), scale / minScale);
            adjustScrollForZoom(scaleFactor, focusInContent, focusInView);
        }

        return true;
    }

    @Override
    public boolean onDoubleTapRelease(MotionEvent e) {
        PointF focusInContent = new PointF(e.getX() + getScrollX(), e.getY() + getScrollY());
        PointF focusInView = new PointF(e.getX(), e.getY());
        // If zoomed in, the factor returns to minScale: scale 2 with minScale 1 gives 0.5.
        // Otherwise it zooms by 1.5, with no upper clamp.
        float toScale = scale > minScale ? minScale / scale : 1.5f;

        zoomBy(toScale);
        scale = scale * toScale;
        adjustScrollForZoom(toScale, focusInContent, focusInView);
        return true;
    }

    // Keeps the focus point under the same screen position after zooming;
    // horizontal scrolling is done here, vertical scrolling by the zoom controller.
    private void adjustScrollForZoom(float scaleFactor, PointF focusInContent, PointF focusInView) {
        // Resetting to the origin first makes the following scrollBy an absolute offset. For
        // example, a content x of 400 times 1.5 is 600, and a view x of 200 gives scrollX 400.
        scrollTo(0,0);
        float dstX = focusInContent.x * scaleFactor;
        float dstY = focusInContent.y * scaleFactor;
        float scrollX = dstX - focusInView.x;
        float scrollY = dstY - focusInView.y;

        scrollBy((int) scrollX, 0);

        zoomController.scrollVertically((int) scrollY);
    }

    protected MessageWebView21(Context context) {
        super(context);
        // Both are built here before any touch arrives, since onTouchEvent and onFling use them
        // without null checks.
        gestureDetector = new WebViewGestureDetector(context, this);
        scroller = new Scroller(context);
    }
}
