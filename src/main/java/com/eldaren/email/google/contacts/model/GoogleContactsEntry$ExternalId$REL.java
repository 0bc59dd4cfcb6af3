/*
 * A package-private enum that pairs four external id kinds with lowercase strings; it has no
 * lookup method.
 */
package com.eldaren.email.google.contacts.model;

enum GoogleContactsEntry$ExternalId$REL {
    ACCOUNT("account"), CUSTOMER("customer"), NETWORK("network"), ORGANIZATION("organization");
    String value;

    private GoogleContactsEntry$ExternalId$REL(String value) {
        this.value = value;
    }
}
