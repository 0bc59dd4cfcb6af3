/*
 * Contract of four boolean queries, each reporting one permission state.
 */
package com.eldaren.email.platform.security;

public interface IPermission {
    boolean isPhoneStatePermitted();
    boolean isContactsPermitted();
    boolean isStoragePermitted();
    boolean isAccountPermitted();
}
