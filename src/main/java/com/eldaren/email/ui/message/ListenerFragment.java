/*
 * Base fragment that lets helper objects follow its resume and pause, and hands view setup to
 * subclasses through initViews once the view exists.
 */
package com.eldaren.email.ui.message;

import android.os.Bundle;
import android.view.View;

import com.eldaren.email.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners accumulate through setListener and are all dropped in onDestroyView(). onResume() calls
 * onResumed and onPause() calls onPaused on each one, after the superclass call.
 */
public abstract class ListenerFragment<T> extends BaseFragment<T> {
    private List<LifecycleListener> listeners = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        for(LifecycleListener listener : listeners){
            listener.onResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for(LifecycleListener listener : listeners){
            listener.onPaused();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews runs after the superclass's onViewCreated and receives the inflated root view.
        initViews(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listeners.clear();
    }

    public interface LifecycleListener {
        void onResumed();

        void onPaused();
    }

    /**
     * Null is ignored. The list keeps duplicates, so a listener added twice is called twice per
     * event. Listeners added after onDestroyView stay until the next onDestroyView.
     */
    protected synchronized void setListener(final LifecycleListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    protected abstract void initViews(View contentView);
}
