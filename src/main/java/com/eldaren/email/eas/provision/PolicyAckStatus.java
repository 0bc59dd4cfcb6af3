/*
 * Acknowledgement statuses, each written as its decimal text in a policy Status element.
 */
package com.eldaren.email.eas.provision;

public enum PolicyAckStatus {
    SUCCESS("1"),
    PARTIAL_SUCCESS("2"),
    NOT_APPLE("3"),
    EXTERNALLY_MANAGED("4"),
    ;
    private String value;
    PolicyAckStatus(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
}
