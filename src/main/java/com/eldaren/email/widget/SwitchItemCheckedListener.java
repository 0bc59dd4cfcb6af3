/*
 * Mirrors switch toggles into SwitchItem.checked and notifies the item's change listener.
 */
package com.eldaren.email.widget;

import android.widget.CompoundButton;

final class SwitchItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final SwitchItem item;

    SwitchItemCheckedListener(SwitchItem item){
        this.item = item;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        item.checked = isChecked;
        if(item.changeListener != null){
            // Passes true only when the registered listener equals the one-shot one. The marker is
            // cleared only when a change listener exists.
            item.changeListener.onSettingChanged(item.changeListener.equals(item.oneShotListener));
            item.oneShotListener = null;
        }
    }
}
