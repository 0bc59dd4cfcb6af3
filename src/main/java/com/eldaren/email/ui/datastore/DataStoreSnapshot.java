/*
 * Parcelable saved state that rebuilds a DataStore through createStore.
 */
package com.eldaren.email.ui.datastore;

import android.os.Parcelable;

public interface DataStoreSnapshot extends Parcelable {
    DataStore createStore();
}
