/*
 * Base fragment that ties its gestures to its own lifecycle on an EffectActivity: registerGesture
 * adds each gesture to the activity and records it, resuming or becoming visible enables the
 * recorded gestures, pausing or becoming hidden clears the activity's gestures, and destroying the
 * view unregisters them. Every call goes through ContextUtils, so the activity must implement
 * EffectContext or these calls throw.
 */
package com.eldaren.email.ui.context;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.eldaren.email.ui.base.BaseFragment;
import com.eldaren.email.ui.gesture.AbsGesture;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class EffectFragment<A extends EffectActivity, T> extends BaseFragment<T> {
    protected A activity2;
    /**
     * Gestures this fragment registered; onDestroyView uses it to unregister exactly these.
     */
    private List<AbsGesture> gestures = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast is checked only against EffectActivity, the erasure of A, so an activity of
        // another class fails here with ClassCastException.
        activity2 = (A) activity;
    }

    @Override
    public void onPause() {
        // Clearing runs before super.onPause, the reverse of onResume, which enables gestures
        // after super.onResume.
        ContextUtils.clearGestures(activity);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        ContextUtils.setGesturesActive(activity, gestures);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            ContextUtils.setGesturesActive(activity, gestures);
        } else {
            ContextUtils.clearGestures(activity);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    protected abstract void setupViews(View view);

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each non-null gesture is unregistered from the activity and dropped; the final clear
        // discards any remaining entries.
        Iterator<AbsGesture> it = gestures.iterator();
        while (it.hasNext()) {
            AbsGesture gesture = it.next();
            if (gesture != null) {
                ContextUtils.removeGesture(activity, gesture);
                it.remove();
            }
        }
        gestures.clear();
    }

    protected void registerGesture(AbsGesture gesture) {
        // Null is ignored, so the list holds only gestures the activity has registered.
        if(gesture != null) {
            ContextUtils.addGesture(activity, gesture);
            gestures.add(gesture);
        }
    }
}
