/*
 * Drives pinch zoom, double-tap zoom and horizontal panning for a ReaderWebView, delegating to one
 * of two handlers picked by API level. Both handlers keep currentScale as a zoom factor relative
 * to minScale, held between 1 and 3, and report changes through ZoomListener. They share gesture
 * detection for panning, flinging and double tap. onPageFinished completes a pending double-tap
 * zoom by scrolling around the tapped point. The host must forward its touch events and
 * computeScroll calls, or flings will not animate.
 */
package com.eldaren.email.ui.reader.zoom;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.webkit.WebView;
import android.widget.OverScroller;

public class ZoomController {
    private final ZoomHandler handler;

    public ZoomController(ReaderWebView webView) {
        // API 21 and later use zoomBy; older levels use the WebView's own pinch zoom together with
        // zoomIn and zoomOut.
        if (Build.VERSION.SDK_INT >= 21) {
            handler = new ModernZoomHandler(webView);
        } else {
            handler = new LegacyZoomHandler(webView);
        }
    }

    public boolean isScaling() {
        return handler.isScaling();
    }

    public boolean onTouchEvent(MotionEvent event) {
        return handler.onTouchEvent(event);
    }

    public void computeScroll() {
        handler.computeScroll();
    }

    public void setMinScale(float minScale) {
        handler.setMinScale(minScale);
    }

    public void setMaxScale(float maxScale) {
        handler.setMaxScale(maxScale);
    }

    public float getScale() {
        return handler.getScale();
    }

    public void setContentHeight(float contentHeight) {
        handler.setContentHeight(contentHeight);
    }

    public void setZoomListener(ZoomListener listener) {
        handler.setZoomListener(listener);
    }


    public void onPageFinished(WebView webView, float scale, float newScale) {
        handler.onPageFinished(webView, scale, newScale);
    }


    private interface ZoomHandler {
        void computeScroll();

        void setMinScale(float minScale);

        void onPageFinished(WebView view, float scale, float newScale);

        void setZoomListener(ZoomListener listener);

        void setMaxScale(float maxScale);

        boolean onTouchEvent(MotionEvent event);

        float getScale();

        void setContentHeight(float contentHeight);

        boolean isScaling();
    }

    private static abstract class BaseZoomHandler implements ScaleGestureDetector.OnScaleGestureListener, ZoomHandler {
        final ReaderWebView webView;
        ScaleGestureDetector scaleDetector;
        GestureDetector gestureDetector;
        OverScroller scroller;
        ZoomListener listener;
        float minScale;
        float maxScale;
        float contentHeight;
        /**
         * Zoom relative to minScale; 1 means unzoomed. The full WebView scale reported by getScale
         * is maxScale * minScale * currentScale.
         */
        float currentScale = 1;
        boolean scaling;
        /**
         * pendingZoom and pendingFocus are set by a double tap and consumed by the next
         * onPageFinished call.
         */
        boolean pendingZoom;
        Pair<Float, Float> pendingFocus;

        private BaseZoomHandler(ReaderWebView webView) {
            Context context = webView.getContext();
            this.webView = webView;
            scroller = new OverScroller(context);
            gestureDetector = createGestureDetector(context);
            scaleDetector = new ScaleGestureDetector(context, this);
        }

        private GestureDetector createGestureDetector(Context context) {
            return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                private boolean moved;
                private float startY;

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    switch (e.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            startY = e.getY();
                            moved = false;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The second tap counts as a double tap only if it never drifts more
                            // than 3 px vertically.
                            moved |= Math.abs(e.getY() - startY) > 3;
                            break;
                        case MotionEvent.ACTION_UP:
                            if (!moved) {
                                pendingZoom = true;
                                pendingFocus = Pair.create(e.getX(), e.getY());
                                BaseZoomHandler.this.onDoubleTap(e);
                            }
                            break;
                    }
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    if (!scaling) {
                        // Panning is horizontal only. X is clamped to 0..getMaxScrollX and Y is
                        // forced to 0.
                        int newX = webView.getScrollX() + (int) distanceX;
                        newX = Math.max(newX, 0);
                        newX = Math.min(newX, getMaxScrollX());
                        webView.scrollTo(newX, 0);
                    }
                    return true;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (!scaling) {
                        // The scroller works in negated coordinates: it starts at -scrollX with
                        // the range -max..0 and no vertical movement. computeScroll converts these
                        // back.
                        scroller.fling(-webView.getScrollX(), -webView.getScrollY(), (int) velocityX, 0, -getMaxScrollX(), 0, 0, 0);
                        webView.postInvalidate();
                    }
                    return true;
                }
            });
        }

        @Override
        public void computeScroll() {
            if (scroller.computeScrollOffset()) {
                // Sets scrollX to -currX. postInvalidate asks for another frame, so the fling
                // keeps running until the scroller finishes.
                int dx = -scroller.getCurrX() - webView.getScrollX();
                webView.scrollBy(dx, 0);
                webView.postInvalidate();
            }
        }

        int getMaxScrollX() {
            // For example, a contentHeight of 800, a minScale of 1.5 and a currentScale of 2 give
            // 2400; with a width of 1080 the limit is 1320.
            return (int) (contentHeight * minScale * currentScale - webView.getWidth());
        }

        @Override
        public void setMinScale(float minScale) {
            this.minScale = minScale;
        }

        @Override
        public void setMaxScale(float maxScale) {
            this.maxScale = maxScale;
        }

        @Override
        public float getScale() {
            return maxScale * minScale * currentScale;
        }

        @Override
        public void setContentHeight(float contentHeight) {
            this.contentHeight = contentHeight;
        }

        @Override
        public void setZoomListener(ZoomListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isScaling() {
            return scaling;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
        }

        void notifyScroll(float scaleDelta, float pivotY) {
            // Offset that keeps the pivot fixed. A delta of 1.5 at pivotY 400 moves by 1.5 * 400 -
            // 400 = 200.
            int newScrollY = (int) (scaleDelta * pivotY - pivotY);
            if (listener != null) {
                listener.onScrollChanged(newScrollY);
            }
        }

        void scrollHorizontally(final float scaleDelta, final float pivotX) {
            // Shifts X to keep pivotX fixed, and subtracts scrollY, which puts vertical scroll
            // back at 0.
            webView.scrollBy((int) (scaleDelta * pivotX - pivotX),
                    -webView.getScrollY());
        }

        void notifyScaleChanged() {
            if (listener != null) {
                // The product is truncated. For example, 0.9 * 1.3 = 1.17 is sent as 1.
                listener.onScaleChanged((int) (maxScale * minScale), currentScale);
            }
        }

        @Override
        public void onPageFinished(final WebView webView, float topEdge, final float scale) {
            if (pendingZoom) {
                // Only a zoom-in, a ratio above 1, repositions. The post runs the scroll after the
                // current work on the view's thread.
                final float scaleDelta = scale / topEdge;
                if (scaleDelta > 1) {
                    this.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollHorizontally(scaleDelta, pendingFocus.first);
                            notifyScroll(scaleDelta, pendingFocus.second);
                        }
                    });
                }
                // Cleared even when no scroll is applied, so the focus is used at most once.
                pendingZoom = false;
            }
        }

        public abstract void onDoubleTap(MotionEvent event);
    }

    private static class LegacyZoomHandler extends BaseZoomHandler {

        private LegacyZoomHandler(ReaderWebView webView) {
            super(webView);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Reads the WebView's own current scale, because on this path the WebView does the
            // pinch zoom itself.
            float newScale = webView.getScale() / this.minScale;
            float factor = detector.getScaleFactor();
            // When the pinch direction and the WebView's scale disagree, the detector is allowed
            // to keep accumulating (false), except at the 1 and 3 bounds, where the event is
            // marked handled.
            if (factor >= 1 && newScale <= this.currentScale
                    || factor < 1 && newScale > this.currentScale) {
                if (newScale <= 1 || newScale >= 3) {
                    return true;
                }
                return false;
            } else {
                float scaleDelta = newScale / this.currentScale;
                if (newScale >= 1 && newScale <= 3) {
                    this.currentScale = newScale;
                    notifyScaleChanged();
                    notifyScroll(scaleDelta, detector.getFocusY());
                }
            }
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            this.scaleDetector.onTouchEvent(event);
            boolean consumed = this.gestureDetector.onTouchEvent(event);
            // During a multi-finger pinch, or when the gesture detector ignores the event, it
            // reaches the WebView unchanged. Otherwise it is turned into ACTION_CANCEL so the
            // WebView drops its own gesture; this changes the caller's event object.
            if (this.scaling && event.getPointerCount() > 1 || !consumed) {
                webView.superOnTouchEvent(event);
            } else {
                event.setAction(MotionEvent.ACTION_CANCEL);
                webView.superOnTouchEvent(event);
            }
            return true;
        }

        @Override
        public void onDoubleTap(MotionEvent event) {
            float realScale = currentScale;
            if (Math.abs(realScale - 1) > 0.01) {
                int count = 0;
                // Zooms out at most five steps while above 1.1, then once more, so one double tap
                // makes at most six zoomOut calls.
                while (realScale > 1.1 && count < 5) {
                    webView.zoomOut();
                    realScale = webView.getScale() / minScale;
                    count++;
                }
                webView.zoomOut();
            } else {
                webView.zoomIn();
            }
            // Re-reads the real scale, because zoomIn and zoomOut step by amounts the WebView
            // decides.
            currentScale = webView.getScale() / minScale;
            notifyScaleChanged();
        }
    }

    @TargetApi(21)
    private static class ModernZoomHandler extends BaseZoomHandler {

        private ModernZoomHandler(ReaderWebView webView) {
            super(webView);
            // Quick scale is turned off so double-tap-and-drag cannot compete with the double-tap
            // handling.
            scaleDetector.setQuickScaleEnabled(false);
            if (Build.VERSION.SDK_INT >= 23) {
                scaleDetector.setStylusScaleEnabled(false);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent motionEvent) {
            boolean consumed = false;
            scaleDetector.onTouchEvent(motionEvent);
            consumed |= gestureDetector.onTouchEvent(motionEvent);
            consumed |= scaling;
            if (consumed) {
                // Once the detectors claim the event, the WebView receives it as ACTION_CANCEL.
                // The return value is true if the detectors or the WebView handled it.
                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
            }
            consumed |= webView.superOnTouchEvent(motionEvent);
            return consumed;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The factor is clamped so currentScale stays within 1..3. For example, 2.5 * 1.4 =
            // 3.5 is capped at 3, giving a factor of 1.2.
            float factor = clampScaleDelta(detector.getScaleFactor());
            applyZoom(factor);
            notifyScroll(factor, detector.getFocusY());
            scrollHorizontally(factor, detector.getFocusX());
            return true;
        }

        @Override
        public void onDoubleTap(MotionEvent event) {
            // Above 1.1 it returns to 1, so 2 gets a factor of 0.5. Otherwise it zooms to 1.5.
            if (currentScale - 1 > 0.1) {
               applyZoom(1 / currentScale);
            } else {
                applyZoom(1.5f / currentScale);
            }
        }

        private void applyZoom(float factor) {
            int startX = -webView.getScrollX();
            int startY = -webView.getScrollY();

            webView.zoomBy(factor);
            currentScale *= factor;

            // Restores the scroll position that zoomBy may have moved, since both values were
            // negated when stored.
            webView.scrollTo(-startX, -startY);
            notifyScaleChanged();
        }

        private float clampScaleDelta(float factor) {
            float newScale = currentScale * factor;
            if (newScale > 3) {
                newScale = 3;
            }
            if (newScale < 1) {
                newScale = 1;
            }
            factor = (newScale / currentScale);
            return factor;
        }
    }



    public interface ZoomListener {
        /**
         * Receives the vertical offset computed in notifyScroll.
         */
        void onScrollChanged(int topEdge);

        void onScaleChanged(int scale, float multiply);
    }

}
