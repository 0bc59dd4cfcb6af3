/*
 * Hooks for a shake gesture: availability check and confirmation outcome callbacks.
 */
package com.eldaren.email.ui.gesture.shake;

public interface IShakeToMarkReadDelegate {

    boolean isEnabled();

    void onShakeStarted();

    void onConfirmed();

    void onCancelled();
}
