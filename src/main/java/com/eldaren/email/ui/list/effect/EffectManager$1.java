/*
 * The one callback the manager gives every added effect. Each method acts only on registered
 * effects and locks on the manager's effects list, which is also that synchronized list's own
 * lock.
 */
package com.eldaren.email.ui.list.effect;

class EffectManager$1 implements IEffect$EffectCallback {
    final EffectManager manager;

    EffectManager$1(EffectManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRequestRun(IEffect effect) {
        synchronized(this.manager.effects) {
            // An effect that is already running is not added twice, and updateEffects then
            // deactivates the idle effects that conflict with it.
            if(this.manager.effects.contains(effect) && !this.manager.runningEffects.contains(effect)) {
                this.manager.runningEffects.add(effect);
                this.manager.updateEffects();
            }
        }

    }

    @Override
    public void onRequestStop(IEffect effect) {
        synchronized(this.manager.effects) {
            if(this.manager.effects.contains(effect)) {
                this.manager.runningEffects.remove(effect);
                this.manager.updateEffects();
            }
        }

    }

    @Override
    public void onRelease(IEffect effect) {
        synchronized(this.manager.effects) {
            if(this.manager.effects.contains(effect)) {
                // Unlike a stop, a release does not call updateEffects, so idle effects blocked by
                // this effect stay inactive until the next update.
                this.manager.runningEffects.remove(effect);
            }
        }
    }
}
