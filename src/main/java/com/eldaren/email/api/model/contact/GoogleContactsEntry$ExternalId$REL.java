package com.eldaren.email.api.model.contact;

/**
 * This enum is package-private and has no lookup method. ExternalId keeps its rel as a plain
 * string instead of using it.
 */
enum GoogleContactsEntry$ExternalId$REL {
    ACCOUNT("account"), CUSTOMER("customer"), NETWORK("network"), ORGANIZATION("organization");

    String value;

    GoogleContactsEntry$ExternalId$REL(String value) {
        this.value = value;
    }
}
