/*
 * IPermission stub that unconditionally reports phone state, contacts, storage and account
 * permissions as granted.
 */
package com.eldaren.email.platform.security.impl;

import com.eldaren.email.platform.security.IPermission;

public class DummyPermission implements IPermission {
    @Override
    public boolean isPhoneStatePermitted() {
        return true;
    }

    @Override
    public boolean isContactsPermitted() {
        return true;
    }

    @Override
    public boolean isStoragePermitted() {
        return true;
    }

    @Override
    public boolean isAccountPermitted() {
        return true;
    }
}
