/*
 * Declares an effect with conflict mask 1 and type 508 and no other behavior.
 */
package com.eldaren.email.ui.list.effect;

public class SelectModeEffect extends AbstractEffect {

    @Override
    public int getConflictMask() {
        return 1;
    }

    @Override
    public void init() {
        effectType = 508;
    }

}
