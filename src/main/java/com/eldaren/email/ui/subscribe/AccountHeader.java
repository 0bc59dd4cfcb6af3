/*
 * Copies an account's name and remote id at construction, for use as a section header row in the
 * subscription list.
 */
package com.eldaren.email.ui.subscribe;

import com.eldaren.email.sync.model.Folder;

class AccountHeader {
    private String name;
    private String address;

    AccountHeader(Folder account) {
        this.name = account.getName();
        this.address = account.getRemoteId();
    }

    String getName() {
        return name;
    }

    String getAddress() {
        return address;
    }
}
