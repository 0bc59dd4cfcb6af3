/*
 * Bundles a login failure with a folder into one value; both fields are set only by the
 * constructor, may be null since nothing checks them, and are read back through the getters.
 */
package com.eldaren.email.notification;

import com.eldaren.email.exception.AccountLoginException;
import com.eldaren.email.sync.model.Folder;

public class AccountStoreBinding {
    private AccountLoginException loginException;
    private Folder folder;

    public AccountStoreBinding(AccountLoginException loginException, Folder folder) {
        this.loginException = loginException;
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }

    public AccountLoginException getLoginException() {
        return loginException;
    }
}
