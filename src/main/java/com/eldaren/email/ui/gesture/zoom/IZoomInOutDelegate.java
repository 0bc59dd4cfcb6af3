/*
 * Callbacks for a pinch zoom's start and end, plus its zoom state changes.
 */
package com.eldaren.email.ui.gesture.zoom;

public interface IZoomInOutDelegate extends ZoomView.OnZoomStateChangeCallback {
    void onZoomStart();
    
    void onZoomEnd();
}
