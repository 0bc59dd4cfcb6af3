/*
 * Contact change record that adds strings looked up by integer key. getString returns null for any
 * key with no stored value.
 */
package com.eldaren.email.exchange.eas.itemsync.contacts;

import android.util.SparseArray;

import com.eldaren.email.exchange.eas.itemsync.PimLocalChange;

public class ContactLocalChange extends PimLocalChange{
    private SparseArray<String> stringsByKey = new SparseArray<>();

    public String getString(int key) {
        return stringsByKey.get(key);
    }
}
