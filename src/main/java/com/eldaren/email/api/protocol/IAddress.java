/*
 * Read-only view of one address together with its personal and display names.
 */
package com.eldaren.email.api.protocol;

public interface IAddress {

    String getAddress();

    String getPersonal();

    String getDisplayName();
}
