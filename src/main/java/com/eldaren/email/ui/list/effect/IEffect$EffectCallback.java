/*
 * Requests an effect sends its manager: run, stop or release.
 */
package com.eldaren.email.ui.list.effect;

public interface IEffect$EffectCallback {
    void onRequestRun(IEffect effect);

    void onRequestStop(IEffect effect);

    void onRelease(IEffect effect);
}
