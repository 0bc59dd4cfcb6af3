/*
 * Base for effects coordinated by an EffectManager. It stores the manager and callback that
 * addEffect attaches, and forwards run, stop and release requests to that callback. Every
 * lifecycle, menu, key, touch and job hook does nothing here; the boolean ones and canStart return
 * false, so subclasses override only what they need.
 */
package com.eldaren.email.ui.list.effect;

import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.eldaren.email.api.job.Job;
import com.eldaren.email.ui.context.EffectActivity;

public abstract class AbstractEffect implements IEffect {
    private EffectManager manager;
    protected EffectActivity activity;
    protected int effectType;
    private boolean active;
    private IEffect$EffectCallback callback;

    public AbstractEffect() {
        this.active = false;
        // init runs from this constructor, before any subclass field initializers, so an override
        // must not depend on those fields.
        this.init();
    }

    @Override
    public final boolean isRunning() {
        return this.getManager().isRunning(this);
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public final boolean isActive() {
        return this.active;
    }

    public final void requestRun() {
        // The callback is set only by attachCallback, so requestRun, requestStop and release need
        // the effect to be added to a manager first.
        this.callback.onRequestRun(this);
    }

    public final void requestStop() {
        this.callback.onRequestStop(this);
    }

    public final void release() {
        this.callback.onRelease(this);
    }

    @Override
    public final void attachManager(EffectManager manager) {
        this.manager = manager;
    }

    protected EffectManager getManager() {
        return this.manager;
    }

    @Override
    public final void attachCallback(IEffect$EffectCallback callback) {
        this.callback = callback;
    }

    public IEffect$EffectCallback getCallback() {
        return this.callback;
    }

    @Override
    public final int getEffectType() {
        return this.effectType;
    }

    @Override
    public final boolean conflictsWith(IEffect effect) {
        // Tests this effect's mask against the other effect's type bit by bit. Mask 6 with type 4
        // gives 4, a conflict; mask 6 with type 1 gives 0, no conflict. effectType stays 0 unless
        // a subclass sets it, and no effect is seen as conflicting with a type 0 effect.
        return (this.getConflictMask() & effect.getEffectType()) > 0;
    }

    @Override
    public boolean canStart() {
        return false;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onJobFinished(Job.FinishResult result) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onJobFailed(Job.FinishResult result) {
    }

    @Override
    public boolean onCreateMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onPositionChanged(int newPosition) {
    }

    @Override
    public boolean onKeyDown(int keycode) {
        return false;
    }

    @Override
    public void onKeyUp(int keycode) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onDetach() {
    }
}
