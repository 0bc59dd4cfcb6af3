/*
 * A transition set that animates size and position changes together with transform changes of the
 * same views, at the same time.
 */
package com.eldaren.email.ui.transition;

import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.TransitionSet;

public class BoundsTransformSet extends TransitionSet {
    public BoundsTransformSet() {
        setOrdering(ORDERING_TOGETHER);
        ChangeBounds boundsTransition = new ChangeBounds();
        // With resize clip on, ChangeBounds animates the clip bounds rather than changing the
        // view's dimensions during the animation.
        boundsTransition.setResizeClip(true);
        addTransition(boundsTransition);
        addTransition(new ChangeTransform());
    }
}
