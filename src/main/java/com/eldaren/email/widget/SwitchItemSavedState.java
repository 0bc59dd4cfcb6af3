/*
 * Saved view state for SwitchItem that adds the checked flag to the base state.
 */
package com.eldaren.email.widget;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SwitchItemSavedState extends View.BaseSavedState {
    boolean checked;

    public SwitchItemSavedState(Parcel source) {
        super(source);
        // Read in the same order that writeToParcel writes: the base state first, then 1 for
        // checked and anything else for unchecked.
        checked = source.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        super.writeToParcel(out, flags);
        out.writeInt(checked ? 1:0);
    }

    public SwitchItemSavedState(Parcelable superState) {
        super(superState);
    }

    public static final Parcelable.Creator<SwitchItemSavedState> CREATOR = new SwitchItemSavedStateCreator();
}
