/*
 * Spinner selection handler. It writes the chosen position into its SpinnerListItem through
 * setValueIndex, then tells the item's change listener, if one is set, with isDirty false.
 */
package com.eldaren.email.widget;

import android.view.View;
import android.widget.AdapterView;

final class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
    final SpinnerListItem item;
    SpinnerItemSelectedListener(SpinnerListItem item){
        this.item = item;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        item.setValueIndex(position);
        if (item.changeListener != null){
            item.changeListener.onSettingChanged(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
