/*
 * Callbacks for a shake gesture: a detection notice, a confirmation gate, then a confirm or cancel
 * result.
 */
package com.eldaren.email.ui.gesture.shake;

public interface ShakeCallback {
    void onShakeDetected();
    boolean canConfirm();
    void onConfirm();
    void onCancel();
}
