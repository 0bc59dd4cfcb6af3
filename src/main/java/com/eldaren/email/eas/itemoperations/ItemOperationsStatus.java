package com.eldaren.email.eas.itemoperations;

/**
 * Status codes of an ItemOperations response (MS-ASCMD). A code the table does not list is
 * UNKNOWN.
 */
public enum ItemOperationsStatus {
    SUCCESS(1),
    ACCESS_DENIED(5),
    NOT_FOUND(6),
    INVALID_RANGE(8),
    EMPTY(10),
    TOO_LARGE(11),
    INVALID_ID(15),
    RESOURCE_DENIED(16),
    UNKNOWN(-1);

    private final int code;

    ItemOperationsStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ItemOperationsStatus fromCode(int code) {
        for (ItemOperationsStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
