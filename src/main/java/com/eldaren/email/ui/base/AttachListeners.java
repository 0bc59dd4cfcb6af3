package com.eldaren.email.ui.base;

import android.databinding.BaseObservable;
import android.databinding.adapters.ViewBindingAdapter;
import android.view.View;

/**
 * Base of the bindable view models. Bindings announce property changes through notifyChanged and
 * tell the model when its view leaves the window, through setOnDetachListener.
 */
public class AttachListeners extends BaseObservable {

    /**
     * Told when the bound view is detached from its window.
     */
    public interface OnDetachListener {
        void onViewDetached(View view);
    }

    /**
     * Binding adapter: replaces the detach listener set on the view before; null removes it.
     */
    public static void setOnDetachListener(View view, final OnDetachListener listener) {
        ViewBindingAdapter.OnViewDetachedFromWindow detach = null;
        if (listener != null) {
            detach = new ViewBindingAdapter.OnViewDetachedFromWindow() {
                @Override
                public void onViewDetachedFromWindow(View v) {
                    listener.onViewDetached(v);
                }
            };
        }
        ViewBindingAdapter.setOnAttachStateChangeListener(view, detach, null);
    }

    /**
     * Tells the bindings that the property with the given BR id changed.
     */
    protected void notifyChanged(int fieldId) {
        notifyPropertyChanged(fieldId);
    }

    /**
     * Hook for models that drop work bound to an earlier view.
     */
    public void onViewAttached(View view) {
    }

    /**
     * Called through the OnDetachListener the binding sets on the model's view.
     */
    public void onViewDetached(View view) {
    }
}
