package com.eldaren.email.ui.context;

import com.eldaren.email.ui.gesture.AbsGesture;

import java.util.List;

/**
 * Host that manages gesture handlers and also supplies an image fetcher.
 */
public interface IActivityContext$EffectContext extends IActivityContext$ImageCacheContext {
    void clearGestures();

    void removeGesture(AbsGesture gesture);

    void setGesturesActive(List<AbsGesture> gestures);

    void addGesture(AbsGesture gesture);
}
