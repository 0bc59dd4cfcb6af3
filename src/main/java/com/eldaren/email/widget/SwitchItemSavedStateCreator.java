/*
 * Parcelable creator that rebuilds SwitchItemSavedState from a parcel and allocates typed arrays
 * of it.
 */
package com.eldaren.email.widget;

import android.os.Parcel;
import android.os.Parcelable;

final class SwitchItemSavedStateCreator implements Parcelable.Creator<SwitchItemSavedState> {
    @Override
    public SwitchItemSavedState createFromParcel(Parcel source) {
        return new SwitchItemSavedState(source);
    }

    @Override
    public SwitchItemSavedState[] newArray(int size) {
        return new SwitchItemSavedState[size];
    }
}
