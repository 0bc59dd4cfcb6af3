/*
 * Wraps an account for a list header: the description becomes the name, and the account's sync
 * state is stored as the email text.
 */
package com.eldaren.email.ui.subscribe;

import com.eldaren.email.api.model.IAccount;

class AccountItem {
    private String name;
    private String email;

    AccountItem(IAccount account) {
        name = account.getDescription();
        email = account.getSyncState();
    }

    String getName() {
        return name;
    }

    String getEmail() {
        return email;
    }
}
