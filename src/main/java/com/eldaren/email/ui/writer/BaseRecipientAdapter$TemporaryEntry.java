/*
 * Holds a name and address copied from a contact. The name falls back from getName to getSortKey
 * to getDisplayName, skipping null or empty values, and finally to the address.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.api.model.IContact;

class BaseRecipientAdapter$TemporaryEntry {
    public final String address;
    public final String name;

    public BaseRecipientAdapter$TemporaryEntry(IContact contact) {
        String name = contact.getName();
        String address = contact.getAddress();
        if(name == null || name.length() == 0) {
            name = contact.getSortKey();
        }

        if(name == null || name.length() == 0) {
            name = contact.getDisplayName();
        }

        // If every name source is empty the address doubles as the name, so display code always
        // has something to show.
        this.name = name != null && name.length() != 0?name:address;
        this.address = address;
    }
}
