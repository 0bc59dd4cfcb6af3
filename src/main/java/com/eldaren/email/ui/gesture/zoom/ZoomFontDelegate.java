/*
 * Reacts to a pinch zoom by recording its start, its end and each new zoom state as statistics
 * events. Each new state is stored in the shared ZoomInOutManager instance and then passed on to
 * an optional callback.
 */
package com.eldaren.email.ui.gesture.zoom;

import android.content.Context;

import com.eldaren.email.ui.UmengStatistics;
import com.eldaren.email.utils.common.ZoomInOutManager;

public class ZoomFontDelegate implements IZoomInOutDelegate {
    private Context context;
    /**
     * May be null; state changes are then only recorded and stored.
     */
    private ZoomView.OnZoomStateChangeCallback callback;

    public ZoomFontDelegate(Context context, ZoomView.OnZoomStateChangeCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onZoomStart() {
        UmengStatistics.trackEvent(context, "homelist_scale", "start_scale");
    }

    @Override
    public void onZoomEnd() {
        UmengStatistics.trackEvent(context, "homelist_scale", "end_scale");
    }

    @Override
    public void onZoomStateChanged(ZoomInOutManager.ZoomState state) {
        UmengStatistics.trackEvent(context, "homelist_zoom_in_out", state.toString());
        // Stored before forwarding, so the callback already finds the new state in the manager.
        ZoomInOutManager.getInstance().setZoomState(state);
        if (callback != null) {
            callback.onZoomStateChanged(state);
        }
    }
}
