/*
 * Tracks the registered effects and the subset that is running. After each change, each registered
 * effect that is not running is made active exactly when no running effect conflicts with it.
 * Running effects keep whatever active state they have.
 */
package com.eldaren.email.ui.list.effect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EffectManager {
    List<IEffect> runningEffects;
    final List<IEffect> effects;
    private IEffect$EffectCallback callback;

    public EffectManager() {
        this.effects = Collections.synchronizedList(new ArrayList());
        this.runningEffects = Collections.synchronizedList(new ArrayList());
        this.callback = new EffectManager$1(this);
    }

    public void addEffect(IEffect effect) {
        // The manager and callback are attached before registration, so the effect is ready to
        // call requestRun once it is listed.
        effect.attachManager(this);
        effect.attachCallback(this.callback);
        this.effects.add(effect);
        this.updateEffects();
    }

    public void removeEffect(IEffect effect) {
        // The effect is deactivated before removal, and the others are re-evaluated because it may
        // have been blocking them.
        effect.setActive(false);
        this.effects.remove(effect);
        this.runningEffects.remove(effect);
        this.updateEffects();
    }

    public boolean isRunning(IEffect effect) {
        return this.runningEffects.contains(effect);
    }

    public void updateEffects() {
        Iterator iterator = this.effects.iterator();

        while(iterator.hasNext()) {
            IEffect effect = (IEffect)iterator.next();
            if(!this.runningEffects.contains(effect)) {
                this.applyEffectState(effect);
            }
        }

    }

    // An idle effect is active only while no running effect conflicts with it.
    private void applyEffectState(IEffect effect) {
        Iterator iterator = this.runningEffects.iterator();

        while(iterator.hasNext()) {
            IEffect running = (IEffect)iterator.next();
            // The idle effect's mask is tested against the running effect's type. An idle effect
            // with mask 6 is deactivated by a running effect of type 4; the running effect's mask
            // is not checked.
            if(effect.conflictsWith(running)) {
                if(effect.isActive()) {
                    effect.setActive(false);
                }

                return;
            }
        }

        if(!effect.isActive()) {
            effect.setActive(true);
        }

    }

    public Iterator effectIterator() {
        return this.effects.iterator();
    }
}
