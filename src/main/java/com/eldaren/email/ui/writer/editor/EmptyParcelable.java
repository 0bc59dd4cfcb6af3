/*
 * A Parcelable that carries no data: writeToParcel writes nothing and createFromParcel reads
 * nothing, so every instance round-trips as a fresh empty object.
 */
package com.eldaren.email.ui.writer.editor;

import android.os.Parcel;
import android.os.Parcelable;

public class EmptyParcelable implements Parcelable {
    public EmptyParcelable() {
    }

    /**
     * Reads nothing from the parcel, matching writeToParcel, so the parcel's read position is left
     * where it was.
     */
    protected EmptyParcelable(Parcel in) {
    }

    public static final Parcelable.Creator<EmptyParcelable> CREATOR
            = new Parcelable.Creator<EmptyParcelable>() {
        @Override
        public EmptyParcelable createFromParcel(Parcel in) {
            return new EmptyParcelable(in);
        }

        @Override
        public EmptyParcelable[] newArray(int size) {
            return new EmptyParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
