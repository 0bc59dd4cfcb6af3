/*
 * Runnable that, when run, passes its account field to the owner's addAccount(Account) overload;
 * both fields must be set first.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IAccount;

class UnitedAccountImpl$5 implements Runnable {
    Account account;
    UnitedAccountImpl owner;

    @Override
    public void run() {
        owner.addAccount(account);
    }
}
